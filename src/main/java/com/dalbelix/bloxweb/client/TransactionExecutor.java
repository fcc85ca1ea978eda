package com.dalbelix.bloxweb.client;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.util.FinallyFutureCallback;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.net.HttpMethod;
import com.dalbelix.web.Txn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * DelimTxn interaction logic that is shared between the RPC and local
 * interaction points.
 */
public class TransactionExecutor
{

    /**
     * MIME types compared against part content types; only CSV changes behaviour here, by forcing
     * tdx_return_errors on CSV imports.
     */
    public static final String CSV = "text/csv";
    public static final String JSON = "application/json";
    public static final String PROTOBUF = "application/octet-stream";
    public static final String HTML = "text/html";
    public static final String PLAIN = "text/plain";
    public static final String XML = "application/xml";


    final Logger logger = SystemDLogger.getLogger("TransactionExecutor");

    public TransactionExecutor()
    {
    }


    /**
     * Execute the specified transaction asynchronously.
     *
     * @param request The transaction description to commit.
     *
     * @return A future representing the response of executing the transaction.
     *
     * @throws ServiceClientException
     */
    public ListenableFuture<Txn.TransactionResponse> execute(Txn.TransactionRequest request) throws ServiceClientException
    {
        // Runs before any network work, so a rejected request never starts a transaction or opens
        // a transport.
        validate(request);
        // Use a future's private data to pass state among the chained futures.
        // Implicitly passing state as a method parameter is too complicated and
        // verbose.  This state must be kept private in order to protect
        // against alteration by code outside of this implementation.
        final ExecutionState  state  = new ExecutionState(request);

        // Start the transaction and capture the response as private futures data.
        ListenableFuture<ExecutionState> execution = startTransaction(state);

        // Kick off a request to start each part in the transaction.
        execution = startParts(execution);

        // Async transactions commit only after every part has finished. The status is queried
        // before downloadParts because that step reads state.status by part id.
        if (request.getAsync()) {
            execution = waitForParts(execution);
            execution = commitAsyncTransaction(execution);
            execution = pollTransaction(execution);
            execution = queryStatus(execution);
            execution = downloadParts(execution);
        } else {
            // In sync mode the commit is sent while the parts are still running. The status is
            // fetched only when the request asks for it, so state.status may stay null.
            execution = commitSyncTransaction(execution);
            execution = createPartResponses(execution);

            // if querying, also fetch the transaction status.
            execution = request.getQuery() ? queryStatus(execution) : execution;

        }

        final ListenableFuture<Txn.TransactionResponse> response = createResponse(execution);

        // Closes the per-timeout transports gathered in state.transports once the response future
        // completes. The shared transport is never in that list.
        Futures.addCallback(response, new FinallyFutureCallback<Txn.TransactionResponse>() {
                @Override
                public void onResult()
                {
                    closeTransports((state.transports));
                }
            });

        return response;
    }

    /**
     * Execute the specified transaction part asynchronously.
     *
     * @param request The transaction part description to commit.
     *
     * @return A future representing the response of executing the transaction part.
     *
     * @throws ServiceClientException
     */
    public ListenableFuture<Txn.PartResponse> execute(Txn.PartRequest request) throws ServiceClientException
    {
        // A lone part has no transaction, so startPart requires it to carry its own transport.
        validate(request);
        // Use a future's private data to pass state among the chained futures.
        // Implicitly passing state as a method parameter is too complicated and
        // verbose.  This state must be kept private in order to protect
        // against alteration by code outside of this implementation.
        final ExecutionState  state  = new ExecutionState(request);

        // IOException covers a FILE import whose content path cannot be opened. It is rethrown as
        // ServiceClientException.
        try {
            final ListenableFuture<DelimTxnPart> partFuture
                = startPart(request, Optional.empty(), Optional.empty(), state);

            final ListenableFuture<Txn.PartResponse> responseFuture
                = Futures.transform(partFuture, new Function<DelimTxnPart,Txn.PartResponse>() {
                        @Override
                        public Txn.PartResponse apply(final DelimTxnPart part)
                        {
                            return createPartResponse(part, Optional.empty());
                        }
                    });

            Futures.addCallback(responseFuture, new FinallyFutureCallback<Txn.PartResponse>() {
                    @Override
                    public void onResult()
                    {
                        closeTransports((state.transports));
                    }
                });
            return responseFuture;
        } catch (IOException e) {
            throw new ServiceClientException("Failure executing single part request.", e);
        }
    }


    /**
     * Holds only the transports that getTransport built for an explicit timeout.
     */
    private static void closeTransports(final List<Transport>  list)
    {
        for (Transport t : list) {
            t.close();
        }
    }


    /**
     * Contains data passed among the asynchroneous steps required to run the transaction.
     *
     * This state is logically local, but the steps must be chained using
     * futures, so it's not possible to pass state around using normal argument
     * passing.
     */
    class ExecutionState {

        /**
         * Exactly one of txnReq and partReq is set, depending on which execute overload created
         * the state. A null argument leaves both empty.
         */
        ExecutionState(Txn.TransactionRequest  txnReq)
        {
            this.txnReq  = Optional.ofNullable(txnReq);
            this.partReq = Optional.empty();
        }

        ExecutionState(Txn.PartRequest  partReq)
        {
            this.txnReq  = Optional.empty();
            this.partReq = Optional.ofNullable(partReq);
        }

        final Optional<Txn.TransactionRequest>  txnReq;
        final Optional<Txn.PartRequest>         partReq;

        /** The started transaction. */
        DelimTxn                                              txn         = null;

        /** The future for started parts. */
        ListenableFuture<List<DelimTxnPart>>                  partsStarted = null;

        /** The parts created for the transaction. */
        List<DelimTxnPart>                                    parts       = null;

        /** The status of the started transaction. */
        Txn.Transaction                                       status      = null;

        /** Transport objects used by this execution. */
        List<Transport>                                       transports  = Lists.newArrayList();

        /** The responses created for the parts. */
        List<Txn.PartResponse>                                partResponses = null;


        /**
         * Returns a Function that sets the parts field of this ExecutionState
         * object by pulling values from the partsStarted ListenableFuture that
         * this object wraps.
         *
         * @return a Function that sets the parts field from the partsStarted
         * ListenableFuture on this ExecutionState.
         */
        Function<Object,ExecutionState> setParts()
        {
            // The input value is ignored. getUnchecked rethrows if partsStarted failed, which
            // fails the future chain. It must only run after partsStarted has completed.
            return new Function<Object,ExecutionState>() {
                @Override
                public ExecutionState apply(Object ignored)
                {
                    ExecutionState.this.parts = Futures.getUnchecked(ExecutionState.this.partsStarted);
                    return ExecutionState.this;
                }
            };
        }

    }


    /** No-op to be overridden by subclasses. */
    void validate(Txn.TransactionRequest  req) { }

    /** No-op to be overridden by subclasses. */
    void validate(Txn.PartRequest  req) { }


    ListenableFuture<DelimTxnPart> startPart(final Txn.PartRequest request,
                                             final Optional<Txn.TransactionRequest>  txnRequest,
                                             final Optional<DelimTxn> txn,
                                             final ExecutionState state)
        throws ServiceClientException, IOException
    {
        // The transport string is the URL prefix. It comes from the part, or else from the
        // enclosing transaction.
        if (!txnRequest.isPresent() && !request.hasTransport()) {
            throw new ServiceClientException("Cannot infer part transport because it is not part of a transaction.");
        }
        // Consumed here as an import option, so it is kept out of the service URL parameters.
        final Set<String> skippedParams = ImmutableSet.of("tdx_allow_partial_import");

        DelimImportOptions import_options = null;

        // Inverted into rejectPartial. For example, "true" gives false and "false" gives true. If
        // the parameter is absent or cannot be parsed as a boolean, rejectPartial is null.
        final Optional<Boolean> allowPartial = getBoolean(request.getParamList(), "tdx_allow_partial_import");
        final Boolean rejectPartial = !allowPartial.isPresent()
            ? null
            : !allowPartial.get();

            // Import options exist only when the part sends content. The transfer mode chooses
            // between in-memory bytes, a local file stream and a URI.
            if (request.hasContentType()) {
                final boolean gzipped = request.getContentEncoding() == Txn.PartRequest.ContentEncoding.GZIP;
                switch(request.getContentTransfer()) {
                case INLINE:
                    import_options = new DelimImportOptions(request.getContentBytes().toByteArray(), rejectPartial, gzipped);
                    break;

                case FILE:
                    import_options = new DelimImportOptions(new FileInputStream(request.getContent()), rejectPartial, gzipped);
                    break;

                case URI:
                    import_options = new DelimImportOptions(URI.create(request.getContent()), null, rejectPartial, gzipped);
                    break;

                default:
                    break;
                }

                import_options.setContentType(request.getContentType());
            }

            DelimOutputOptions outputOptions = null;

            // Output options exist only when a response content type is requested. Otherwise
            // outputOptions stays null.
            if (request.hasResponseContentType()) {
                final boolean gzipped = request.getResponseContentEncoding() == Txn.PartRequest.ContentEncoding.GZIP;
                switch(request.getResponseContentTransfer()) {
                case INLINE:
                    outputOptions = new DelimOutputOptions(new ByteArrayOutputStream(), gzipped);
                    break;
                case FILE: {
                    // The path is made absolute so getParentFile is non-null for a bare name such
                    // as "out.csv". Its parent then becomes the working directory.
                    File outputFile = new File(request.getResponseContent()).getAbsoluteFile();
                    // parent file must exist for write operations.
                    final File parent = outputFile.getParentFile();
                    parent.mkdirs();
                    outputOptions = new DelimOutputOptions(outputFile, gzipped);
                    break;
                }

                case URI: {
                    // The key is passed only when the request has one. Otherwise null is passed.
                    URI outputFile = URI.create(request.getResponseContent());
                    // If this is a file URI, then the parent must exist.
                    // Assume the URI scheme is file: if the request string starts with file.
                    if (request.getResponseContent().startsWith("file")) {
                        new File(outputFile).getParentFile().mkdirs();
                    }
                    if (request.hasKey()) {
                        outputOptions = new DelimOutputOptions(outputFile, request.getKey(), gzipped);
                    } else {
                        outputOptions = new DelimOutputOptions(outputFile, null, gzipped);
                    }
                    break;
                }

                default:
                    break;
                }

                outputOptions.setContentType(request.getResponseContentType());
            }


            // If a key is repeated, the last value wins here. getParameter and getBoolean take the
            // first match.
            final Map<String, String> optionsParameters = Maps.newHashMap();
            for(Txn.Param param : request.getParamList()) {
                if (skippedParams.contains(param.getKey())) {
                    continue;
                }
                optionsParameters.put(param.getKey(), param.getValue());
            }

            // If we are writing CSV output, and this is for a POST or PUT
            // request, see if we should add the parameter tdx_return_errors=true
            // to get import errors in the output.
            if (outputOptions != null
                && CSV.equals(request.getResponseContentType())
                ) {
                // For CSV output on POST or PUT, tdx_return_errors is forced to "true" unless it
                // is "on_error". An absent value or "false" becomes "true", and an explicit
                // non-true value is logged.
                if (request.getMethod() == Txn.PartRequest.HttpMethod.POST
                    || request.getMethod() == Txn.PartRequest.HttpMethod.PUT) {
                    // Leave the parameter alone only if the client asked for 'on_error'.
                    final String ret_err = optionsParameters.get("tdx_return_errors");
                    if (ret_err == null || !"on_error".equals(optionsParameters.get("tdx_return_errors"))) {
                        optionsParameters.put("tdx_return_errors", "true");
                        // Touch the response stream.
                        outputOptions.getOutputStream();
                        if (ret_err != null) {
                            final Optional<Boolean> parsedReturnErrors = URIUtils.getBoolean(ret_err);
                            if (!parsedReturnErrors.isPresent()) {
                                logger.warn("'tdx_return_errors' parameter cannot be parsed as boolean and will be assumed 'true': '"+ret_err+"'.");
                            } else if (!parsedReturnErrors.get()) {
                                logger.warn("'tdx_return_errors' parameter set to 'false' but will be converted to 'true', which is needed to get errors.");
                            }
                        }
                    }
                }
            }

            // Part transport overrides the transaction's. The check at the top guarantees
            // txnRequest is present when the part has none.
            final String transport = (request.hasTransport()
                                      ? request.getTransport()
                                      : txnRequest.get().getTransport());

            // The final URL is the transport prefix, then the service path, then the remaining
            // parameters.
            final String service = URIUtils.addParameters(transport + request.getService(), optionsParameters);

            // A part timeout wins over the transaction timeout. A timed transport is registered in
            // state for closing.
            final TCPTransport tcpTransport =
                getTransport(getTimeout(request, txnRequest), state);

            final DelimServiceClient serviceClient =
                ServiceConnector.create(service)
                .setTransport(tcpTransport)
                .createDelimClient();

            ListenableFuture<DelimTxnPart> partStarted = null;

            // A part that starts after an abort gets a cancelled future and sends nothing. In
            // startParts that cancellation fails allAsList and triggers the abort callback again.
            if (txn.isPresent() && txn.get().isAborted()) {
                logger.warn("Avoiding performing request to " + request.getService()
                            + " because transaction was aborted.");
                return Futures.immediateCancelledFuture();
            }

            // Only GET, POST and PUT are handled. GET ignores import options.
            switch(request.getMethod()){

            case GET:
                partStarted = serviceClient.getDelimitedFile(outputOptions, txn.orElse(null));
                break;

            case POST:
                partStarted = serviceClient.importFile(HttpMethod.POST, import_options, opt(outputOptions), opt(txn));
                break;

            case PUT:
                partStarted = serviceClient.importFile(HttpMethod.PUT, import_options, opt(outputOptions), opt(txn));
                break;

            default:
                throw new ServiceClientException("Method is currently unsupported: " + request.getMethod());
            }
            return partStarted;
    }


    /**
     * Get the most specific transaction timeout for the given transaction and
     * part.
     *
     * @param request The part request.
     * @param txnRequest The transaction request.
     *
     * @return The most specific timeout specified in the part or transaction
     * request, or an empty Optional.
     */
    Optional<Long> getTimeout(final Txn.PartRequest  request, final Optional<Txn.TransactionRequest> txnRequest)
    {
        // Most specific wins. With a part timeout of 30 and a transaction timeout of 60, the
        // result is 30.
        if (request.hasTimeout()) {
            return Optional.of(request.getTimeout());
        } else if (txnRequest.isPresent()) {
            return getTimeout(txnRequest.get());
        } else {
            return Optional.empty();
        }
    }


    /**
     * Get the transaction timeout for the given transaction.
     *
     * @param request The transaction request.
     *
     * @return The timeout specified in the transaction request, or an empty
     * Optional.
     */
    Optional<Long> getTimeout(final Txn.TransactionRequest  request)
    {
        if (request.hasTimeout()) {
            return Optional.ofNullable(request.getTimeout());
        } else {
            return Optional.empty();
        }
    }


    /**
     * With no timeout, the shared transport is returned and never closed here. With a timeout, a
     * new transport is created and added to state.transports, so it is closed when the execution
     * ends.
     */
    TCPTransport getTransport(final Optional<Long>  timeout, final ExecutionState  state)
    {
        final TCPTransport tcpTransport =
            (!timeout.isPresent()
             ? ClientConfigUtils.getTCPTransport()
             : ClientConfigUtils.createTCPTransport(Batch.TCPTransportConfig.newBuilder().setTimeout(timeout.get())
                                                    .build()));

        if (timeout.isPresent()) {
            state.transports.add(tcpTransport);
        }
        return tcpTransport;
    }


    /**
     * Start the transaction, enlarging the shared TCP thread pool for
     * synchronous transactions when needed.
     *
     * @return A future yielding the state holding the started transaction.
     */
    ListenableFuture<ExecutionState> startTransaction(final ExecutionState state) throws ServiceClientException
    {
        final Txn.TransactionRequest request = state.txnReq.get();

        // In a sync transaction the commit and every part run at the same time, so the pool needs
        // 1 + parts threads. For example, 3 parts need at least 4. The pool is only ever enlarged
        // here.
        if (!request.getAsync() && (TCPTransport._sharedPool.getMaxThreads() < (1 + request.getPartCount()))) {
            ClientConfigUtils.configureTCPThreadPool(1 + request.getPartCount());
        }


        // Starting the transaction always uses the shared transport. Timeouts apply only to parts
        // and the commit.
        final String transactionService = request.getTransport() + request.getService();

        final DelimTxnServiceClient txnClient =
            ServiceConnector.create(transactionService)
            .setTransport(ClientConfigUtils.getTCPTransport())
            .createDelimTxnClient();


        // Kick off the transaction.
        final ListenableFuture<DelimTxn> transaction_started = txnClient.start(request.getAsync());

        // Capture the reference to the transaction for later steps.
        final ListenableFuture<ExecutionState>                             state_started = Futures.transform(transaction_started, new Function<DelimTxn, ExecutionState>() {
                @Override
                public ExecutionState apply(DelimTxn txn)
                {
                    state.txn = txn;
                    return state;
                }
            });
        return state_started;
    }


    ListenableFuture<ExecutionState> startParts(final ListenableFuture<ExecutionState>  state_started) throws ServiceClientException
    {
        final ListenableFuture<ExecutionState> parts_starting = Futures.transform(state_started, new Function<ExecutionState, ExecutionState>() {
                @Override
                public ExecutionState apply(final ExecutionState state)
                {
                    final Optional<Txn.TransactionRequest> txnReq = state.txnReq;
                    final Optional<DelimTxn>               txn = Optional.ofNullable(state.txn);
                    final FutureCallback<Object>            abortCallback = createAbortCallback(state.txn);
                    final List<ListenableFuture<DelimTxnPart>> partStartedFutures = Lists.newArrayList();

                    // txnReq is always present here because this path starts from the
                    // TransactionRequest overload of execute.
                    final Iterable<Txn.PartRequest>         partRequests = txnReq.get().getPartList();

                    // Start each posting.
                    for (final Txn.PartRequest  request : partRequests) {
                        try {
                            // If any part's future fails, the whole transaction is aborted. A part
                            // that throws while starting also aborts it, and fails partsStarted.
                            final ListenableFuture<DelimTxnPart> postingFuture = startPart(request, txnReq, txn, state);
                            partStartedFutures.add(postingFuture);

                            // Setup the listener that will abort the transaction if this posting encounters an error.
                            Futures.addCallback(postingFuture, abortCallback);
                        } catch (Exception e) {
                            abort(e, state.txn);
                            partStartedFutures.add(Futures.<DelimTxnPart>immediateFailedFuture(e));
                        }
                    }

                    // allAsList fails as soon as any part fails. With no parts it completes with
                    // an empty list.
                    state.partsStarted = Futures.allAsList(partStartedFutures);
                    return state;
                }
            });
        return parts_starting;
    }



    ListenableFuture<ExecutionState> waitForParts(final ListenableFuture<ExecutionState> parts_starting)
    {
        final ListenableFuture<ExecutionState>                              state_parts     = Futures.transform(parts_starting, new AsyncFunction<ExecutionState, ExecutionState>() {

                @Override
                public ListenableFuture<ExecutionState> apply(final ExecutionState state) throws Exception
                {
                    // Waits for all parts and records them in state.parts before the async commit.
                    return Futures.transform(state.partsStarted, state.setParts());
                }
            });
        return state_parts;
    }



    ListenableFuture<ExecutionState> commitAsyncTransaction(final ListenableFuture<ExecutionState> state_parts)  throws ServiceClientException
    {
        final ListenableFuture<ExecutionState> txn_committing = Futures.transform(state_parts, new AsyncFunction<ExecutionState,ExecutionState>() {
                @Override
                public ListenableFuture<ExecutionState> apply(final ExecutionState state) throws Exception
                {
                    // Set the transport timeout, if necessary.
                    final Optional<Long> timeout = getTimeout(state.txnReq.get());
                    // The commit carries the transaction timeout by swapping the connector's
                    // transport before commit is sent.
                    final TCPTransport  tcpTransport = getTransport(timeout, state);
                    state.txn._connector.setTransport(tcpTransport);

                    return Futures.transform(state.txn.commit(), Functions.<ExecutionState>constant(state));
                }

            });
        return txn_committing;
    }


    ListenableFuture<ExecutionState> pollTransaction(final ListenableFuture<ExecutionState> txn_committing) throws ServiceClientException
    {
        final ListenableFuture<ExecutionState> txn_polling = Futures.transform(txn_committing, new AsyncFunction<ExecutionState,ExecutionState>() {
                @Override
                public ListenableFuture<ExecutionState> apply(final ExecutionState state) throws Exception
                {
                    final Txn.TransactionRequest  txn_request = state.txnReq.get();
                    final Optional<Long>   timeout = (txn_request.hasTimeout()
                                                      ? opt(txn_request.getTimeout())
                                                      : Optional.<Long>empty());
                    // Completes when polling at the requested interval finishes, within the
                    // optional timeout. The poll result itself is discarded.
                    final ListenableFuture<?>         polled = state.txn.poll(txn_request.getPoll(), timeout);
                    final ListenableFuture<ExecutionState> out = Futures.transform(polled, Functions.<ExecutionState>constant(state));
                    return out;
                }
            });

        return txn_polling;
    }


    ListenableFuture<ExecutionState> queryStatus(ListenableFuture<ExecutionState> txn_polling) throws ServiceClientException
    {
        final ListenableFuture<ExecutionState> status_queried = Futures.transform(txn_polling, new AsyncFunction<ExecutionState,ExecutionState>() {
                @Override
                public ListenableFuture<ExecutionState> apply(final ExecutionState state) throws Exception
                {
                    // state.status is read later by downloadParts and createResponse.
                    final ListenableFuture<Txn.Transaction> state_polled = state.txn.getStatus();
                    return Futures.transform(state_polled, new Function<Txn.Transaction, ExecutionState>() {
                            @Override
                            public ExecutionState apply(Txn.Transaction status)
                            {
                                state.status = status;
                                return state;
                            }
                        });
                }
            });
        return status_queried;
    }

    ListenableFuture<ExecutionState> downloadParts(final ListenableFuture<ExecutionState> status_queried) throws ServiceClientException
    {
        ListenableFuture<ExecutionState> parts_downloaded = Futures.transform(status_queried, new AsyncFunction<ExecutionState,ExecutionState>() {
                @Override
                public ListenableFuture<ExecutionState> apply(final ExecutionState state) throws Exception
                {
                    assert state.txnReq.isPresent();
                    assert state.txnReq.get().getAsync();
                    final Txn.TransactionRequest request = state.txnReq.get();

                    final List<ListenableFuture<?>>  transferFutures = Lists.newArrayList();

                    // Request parts and parts are matched by index (both in request order). The
                    // status part is then found by the part's id, as the server lists them in no
                    // set order.
                    for(int pi = 0; pi < request.getPartCount(); pi++) {

                        final Txn.PartRequest pintent=   request.getPart(pi);
                        final DelimTxnPart    pfuture  = state.parts.get(pi);
                        final Txn.Part        presult = statusOf(state.status, pfuture);

                        if (shouldDownloadFile(pintent, presult, pfuture)) {
                            final ListenableFuture<?> transferFuture = pfuture.getFile();
                            transferFutures.add(transferFuture);
                        }
                    }
                    // All downloads run in parallel. Part responses are built only after every
                    // download has finished, or right away when there are none.
                    return Futures.transform(Futures.allAsList(transferFutures),
                                             new Function<Object,ExecutionState>() {

                                                 @Override
                                                 public ExecutionState apply(Object ignored)
                                                 {
                                                     return createPartResponses(state);
                                                 }
                                             });
                }
            });
        return parts_downloaded;
    }


    /**
     * GET parts always download their file. Other parts download unless
     * tdx_return_errors is given and is not true; then a false value skips
     * the download and any other value downloads only if there were import
     * errors.
     */
    boolean shouldDownloadFile(final Txn.PartRequest request, final Txn.Part response, final DelimTxnPart future)
    {
        if (!future.canGetFile()) {
            return false;
        } else if (request.getMethod() == Txn.PartRequest.HttpMethod.GET) {
            return true;
        }

        // Three cases: absent or "true" downloads, "false" skips, and a value such as "on_error"
        // downloads only if there were import errors.
        final Optional<String> errorParam = getParameter(request, "tdx_return_errors");
        if (!errorParam.isPresent()
            || URIUtils.getBooleanDefaultFalse(errorParam.get())) {
            return true;
        } else if (errorParam.isPresent()
                   && !URIUtils.getBooleanDefaultTrue(errorParam.get())) {
            return false;
        }

        return (response.getImportErrors()
                );
    }


    Optional<String> getParameter(final Txn.PartRequest  request, final String parameterKey)
    {
        // The first parameter with the key wins.
        for (int i = 0; i < request.getParamCount(); i++) {
            if (parameterKey.equals(request.getParam(i).getKey())) {
                return Optional.ofNullable(request.getParam(i).getValue());

            }
        }
        return Optional.empty();
    }


    ExecutionState createPartResponses(final ExecutionState state)
    {
        final List<Txn.PartResponse>   responses = Lists.newArrayList();
        // Status parts are matched to parts by id. With no queried status, each part gets an
        // empty import status.
        for (int i = 0; i < state.parts.size(); i++) {
            responses.add(createPartResponse(state.parts.get(i),
                                             (state.status == null
                                              ? Optional.<Txn.Part>empty()
                                              : opt(statusOf(state.status, state.parts.get(i))))));
        }
        state.partResponses = responses;
        return state;
    }


    Txn.PartResponse createPartResponse(final DelimTxnPart part, final Optional<Txn.Part>  importStatus)
    {
        final Txn.PartResponse.Builder partResponse = Txn.PartResponse.newBuilder();
        // Pull the import error status. Prefer the part's local status.

        if (part._importErrors.isPresent()) {
            // The part's own import error flag wins over the transaction status. If neither is
            // known, the field is left unset.
            partResponse.setImportErrors(part._importErrors.get());
        } else {
            if (importStatus.isPresent() && importStatus.get().hasImportErrors()) {
                partResponse.setImportErrors(importStatus.get().getImportErrors());

            } else {
                // Import status is not known, so there may or may not be import errors.
            }
        }
        final Optional<DelimOutputOptions>   options = part.getOptions();

        // Inline bytes are returned only when the output went to an in-memory buffer rather than a
        // file. The buffer contents are copied into the response.
        if (options.isPresent()
            && options.get().hasOutputStream()
            && !options.get().getFile().isPresent()
            && options.get().getOutputStream() instanceof ByteArrayOutputStream
            ) {
            partResponse.setResponseContentBytes(ByteString.copyFrom(((ByteArrayOutputStream)options.get().getOutputStream()).toByteArray()));
        }
        partResponse.setHttpStatus(part._responseStatus);
        return partResponse.build();
    }


    ListenableFuture<Txn.TransactionResponse> createResponse(final ListenableFuture<ExecutionState> txn_injected)
    {
        final ListenableFuture<Txn.TransactionResponse> response = Futures.transform(txn_injected, new Function<ExecutionState, Txn.TransactionResponse>() {
                @Override
                public Txn.TransactionResponse apply(final ExecutionState state)
                {
                    final Txn.TransactionResponse.Builder  txnResponse = Txn.TransactionResponse.newBuilder();

                    // If the status was queried, then include the transaction status.
                    if (state.status != null) {
                        // Status is present only for async transactions or sync ones with query
                        // set.
                        txnResponse.setTxn(state.status);
                    }
                    txnResponse.addAllResponse(state.partResponses);
                    return txnResponse.build();
                }
            });

        return response;
    }


    ListenableFuture<ExecutionState> commitSyncTransaction(final ListenableFuture<ExecutionState> parts_starting) throws ServiceClientException
    {
        final ListenableFuture<ExecutionState> txn_committing = Futures.transform(parts_starting, new AsyncFunction<ExecutionState, ExecutionState>() {
                @Override
                public ListenableFuture<ExecutionState> apply(final ExecutionState state)
                    throws Exception
                {
                    assert state.txnReq.isPresent();
                    assert !state.txnReq.get().getAsync();

                    // Set the transport timeout, if necessary.
                    final Optional<Long> timeout = getTimeout(state.txnReq.get());
                    final TCPTransport  tcpTransport = getTransport(timeout, state);
                    state.txn._connector.setTransport(tcpTransport);

                    // successfulAsList never fails, so a failed commit does not fail this step. A
                    // failed partsStarted still surfaces through setParts.
                    final ServiceClientFuture commitFuture = state.txn.commit();
                    final ListenableFuture<List<Object>> job = Futures.successfulAsList(state.partsStarted, commitFuture);
                    return Futures.transform(job, state.setParts());
                }
            });
        return txn_committing;
    }


    ListenableFuture<ExecutionState> createPartResponses(final ListenableFuture<ExecutionState> state_waiting)
    {
        return Futures.transform(state_waiting,
                                 new Function<ExecutionState,ExecutionState>() {
                                     @Override
                                     public ExecutionState apply(final ExecutionState state)
                                     {
                                         return createPartResponses(state);
                                     }
                                 });
    }


    public static Optional<Boolean> getBoolean(final List<Txn.Param> params,
                                               final String key)
    {
        for(final Txn.Param  param : params) {
            if (key.equals(param.getKey())) {
                // The first matching parameter decides. An unparseable value gives whatever
                // URIUtils.getBoolean returns.
                return URIUtils.getBoolean(param.getValue());
            }
        }
        return Optional.empty();
    }


    FutureCallback<Object>  createAbortCallback(final DelimTxn  txn)
    {
        return new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object ignored)
            {
            }
            // Successful parts are ignored. Any failure, including cancellation, aborts the
            // transaction.
            @Override public void onFailure(Throwable t)
            {
                abort(t, txn);
            }
        };
    }


    /**
     * Abort the specified transaction due to an error.
     *
     * @param t The error.
     * @param txn The transaction.
     */
    void abort(final Throwable t, final DelimTxn txn)
    {
        logger.warn("Attempting to abort transaction " + txn.getTransactionId()
                    + " due to error: " + t);
        // Errors while aborting are logged and swallowed, so the abort callback never throws.
        try {
            txn.abort();
        } catch (ServiceClientException e) {
            logger.warn("Error while attempting to abort transaction " + txn.getTransactionId() + ".", e);
        }
    }



    /**
     * The status of the given part, found by the part's id; null if it has none.
     */
    static Txn.Part statusOf(final Txn.Transaction status, final DelimTxnPart part)
    {
        for (Txn.Part p : status.getPartList()) {
            if (part.getPartId().isPresent() && part.getPartId().get().equals(p.getId())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Copy an Optional into a new Optional of the same value.
     */
    static <T> Optional<T> opt(final Optional<T>  value)
    {
        // Always returns a new Optional holding the same value, or an empty one.
        return Optional.ofNullable(value.orElse(null));
    }

    static  <T> Optional<T> opt(final T value)
    {
        // A null value gives an empty Optional.
        return Optional.ofNullable(value);
    }


}
