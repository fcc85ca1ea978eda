package com.dalbelix.bloxweb.delim;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.BloxWebServerEndpoint;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.JsonFormatFactory;
import com.dalbelix.bloxweb.MetaHandler;
import com.dalbelix.bloxweb.PredicateInfoCache;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.bloxweb.Workspace;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.handler.async.AsyncSerializationParameters;
import com.dalbelix.bloxweb.logic.CacheEnvironment;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.net.HttpMethod;
import com.dalbelix.net.HttpRequest;
import com.dalbelix.net.InternetMessages;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.server.Request;

/**
 * Implementation of the delim format handler.
 *
 * @see com.dalbelix.bloxweb.delim.DelimitedFileHandler
 */
public class DelimitedFileHandlerImpl {

  /**
   * Specify in the HTTP request whether errors should be included in the
   * body of the response.
   */
  private static final String REPORT_ERRORS_PARAM_KEY = "return_errors";

  /**
   * Specify in the HTTP request whether errors should be included in the
   * body of the response. Takes priority over REPORT_ERRORS_PARAM_KEY if
   * both are specified.
   */
  private static final String RETURN_ERRORS_PARAM_KEY = "tdx_return_errors";


  /**
   * Specify in the HTTP request whether an error should abort the delim file
   * import, rolling back existing inserts.
   */
  private static final String ABORT_ON_ERROR_PARAM_KEY = "abort_on_error";

  /**
   * Specify in the HTTP request whether partial imports of the file should be
   * allowed; it takes priority of the abort_on_error parameter, if it is
   * specified in the request.
   */
  private static final String ALLOW_PARTIAL_IMPORT_PARAM_KEY = "tdx_allow_partial_import";

  /**
   * Specify in the HTTP request how to write the file contents for exported
   * predicates.
   */
  private static final String FILE_MODE_PARAM_KEY = "tdx_file_mode";

  /**
   * Specify in the HTTP request that IDB rules should or not be applied when
   * importing into a predicate.
   */
  private static final String IGNORE_IDB_ON_IMPORT_PARAM_KEY = "tdx_ignore_idb_on_import";

  /**
   * Indicates the TDX export should be "dense": if a function does not have a
   * defined value for an argument, a value of "" is assumed.
   */
  private static final String DENSE_EXPORT_PARAM_KEY = "tdx_dense";

  /**
   * The order in which file should be loaded when using transactions
   * (@see DelimTransaction).
   */
  private static final String ORDER_PARAM_KEY = "txn_order";

  /**
   * The ID of an open transaction.
   */
  private static final String TRANSACTION_ID_PARAM_KEY = "txn";

  /**
   * Class members used to invoke this handler.
   */
  private final ServiceConfig _serviceConfig;
  private final Workspace _workspace;
  private final List<String> _blockNames;
  private final List<Tuple2<String,String>> _pulsePairs;
  Environment _env;
  private final DelimitedFile.FileBinding _rawBinding;
  private final DelimitedFileHandlerConfig _handlerConfig;

  private static final Logger _logger = SystemDLogger.getLogger("DelimitedFileHandlerImpl");

  /**
  * Configuration holding the temporary directory for large requests.
  */
  public static class DelimitedFileHandlerConfig {
    public final File _tmpDir;
    private final boolean _abortOnError;

    public DelimitedFileHandlerConfig(File tmpDir, boolean abortOnError) {
      _tmpDir = tmpDir;
      _abortOnError = abortOnError;
    }

    public static DelimitedFileHandlerConfig buildFromConfig(Section config, ServiceConfig serviceConfig) {
      File tmpDir = config.getFileError("tmpdir");
      if(serviceConfig.hasParameterKey("new")) {
        _logger.alert("The 'new' parameter to TDX services is deprecated and will be ignored.");
      }
      // Any configured value other than exactly "true" (for example "TRUE" or "yes") yields false.
      // Only a missing key gives true.
      boolean abortOnError = serviceConfig.hasParameterKey(ABORT_ON_ERROR_PARAM_KEY)? serviceConfig.getParameterValue(ABORT_ON_ERROR_PARAM_KEY).equals("true") : true;
      return new DelimitedFileHandlerConfig(tmpDir, abortOnError);
    }
  };

  /**
   * Creates a new handler from the given file binding.
   */
  public DelimitedFileHandlerImpl(
      DelimitedFile.FileBinding rawBinding,
      ServiceConfig serviceConfig,
      Workspace workspace,
      DelimitedFileHandlerConfig handlerConfig,
      List<String> blockNames,
      List<Tuple2<String,String>> pulsePairs)
    throws DelimBindingException, IOException
  {
    _serviceConfig = serviceConfig;
    _workspace = workspace;

    // initPredicateInfo reads _serviceConfig and the workspace, so those two fields must be
    // assigned before this call.
    _env = initPredicateInfo(rawBinding);
    _rawBinding = rawBinding;
    _handlerConfig = handlerConfig;

    // Append any block names specified in the handler specification.
    _blockNames = Lists.newArrayList();
    // Service-level block names come first, then the ones passed in. Duplicates are kept.
    _blockNames.addAll(_serviceConfig.getBlockNames());
    if (blockNames != null)
      _blockNames.addAll(blockNames);

    _pulsePairs = Lists.newArrayList();
    if (pulsePairs != null)
      _pulsePairs.addAll(pulsePairs);
  }

  /**
   * Handles a delimited file request. If the request is a GET request this is
   * interpreted as an export. Otherwise import is assumed.
   *
   * <p>If the query parameter {@link #ABORT_ON_ERROR_PARAM_KEY} is specified,
   * the import is stopped at the first error.
   */
  public ListenableFuture<HttpServletResponse> handle(HttpServletRequest request,
                               HttpServletResponse response)
      throws ServletException, IOException {
    // Check if metadata was requested.
    if (URIUtils.getBooleanDefaultFalse(request.getParameter("meta"))) {
      // Metadata is served before parameter validation and the method check, so a meta request
      // succeeds whatever its method or other parameters.
      return getMetaInfo(HandlerUtils.getResponseMediaType(request), request, response);
    }

    HttpRequest httpRequest = InternetMessages.wrap(request);
    validateParams(httpRequest);

    HttpMethod method = httpRequest.getMethod();
    if (method != HttpMethod.GET && method != HttpMethod.POST && method != HttpMethod.PUT && method != HttpMethod.HEAD) {
      throw new HttpException(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
    // GET and HEAD always pass. POST and PUT pass only when the content type is exactly
    // "text/csv", so a value with parameters such as "text/csv; charset=utf-8" gets a 415.
    if (!(method == HttpMethod.POST || method == HttpMethod.PUT)
        || "text/csv".equals(httpRequest.getContentType())) {

      try {
        String txnId = httpRequest.getParameterValue(TRANSACTION_ID_PARAM_KEY);

        if (txnId == null)
        {
          // No transaction specified; perform import immediately.
          DelimTransaction transaction = new DelimTransaction();
          ListenableFuture<HttpServletResponse> ret = transaction.addRequest(this, getFileBinding(), httpRequest, response, 0);
          // If addRequest already disposed of the transaction, its future is returned as is and no
          // commit happens.
          if (!transaction.isDisposed())
          {
            // This transaction only ever holds the single request added above.
            transaction.setCount(1);
            ret = transaction.commit(getServiceConfig(), request, response);
            // The abort listener is attached only to the commit future, not to a disposed
            // transaction's result.
            HandlerUtils.addConnectionAbortListener(request, ret);
          }

          return ret;
        }
        else
        {
          // Transaction specified; add to the specified transaction.
          int order = computeOrder(httpRequest);
          _logger.info("File requested for transaction with id = " + txnId + " and order = " + order);
          DelimTransaction transaction = DelimTransactionManager.getRunningTransaction(txnId);

          synchronized(transaction) // serialize with respect to phase change
          {
            return transaction.addRequest(this, getFileBinding(), httpRequest, response, order);
          }
        }
      //An invalid transaction ID is a bad request
      } catch (NoSuchElementException nse) {
        // Any NoSuchElementException raised in the try block becomes a 400 with the details in the
        // body. An HttpException from computeOrder propagates unchanged.
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        HandlerUtils.writeExceptionDetails(response, nse);
        return Futures.immediateFuture(response);
      }
    } else {
      throw new HttpException(
            HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
    }
  }

  private int computeOrder(HttpRequest httpRequest) throws HttpException
  {
    String orderStr = httpRequest.getParameterValue(ORDER_PARAM_KEY);
    int order;

    // A request without an order gets the largest int, so every explicit order is smaller than it.
    if (orderStr == null)
      return Integer.MAX_VALUE;

    try
    {
      // The order must be a non-negative int. For example "-1", "abc" and "2147483648" (int
      // overflow) all give a 400.
      order = Integer.parseInt(orderStr);
      if (order < 0)
      {
        throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
            "Order must be >= 0 : " + orderStr);
      }
    }
    catch (NumberFormatException e)
    {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
          "Order is not an integer : " + orderStr);
    }

    return order;
  }


  /**
   * Rejects values that URIUtils.getBoolean cannot parse. The two error-report keys also accept
   * "on_error". Setting both keys of a pair only logs a warning; precedence is applied later in
   * shouldReportErrors and shouldAbortOnError.
   */
  private final void validateParams(HttpRequest httpRequest)
    throws HttpException
  {
    String tdxReportErrors = httpRequest.getParameterValue(RETURN_ERRORS_PARAM_KEY);
    if (tdxReportErrors != null &&
        !URIUtils.getBoolean(tdxReportErrors).isPresent() &&
        !"on_error".equals(tdxReportErrors)) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
        RETURN_ERRORS_PARAM_KEY + " value must be a boolean.");
    }
    String bulkReportErrors = httpRequest.getParameterValue(REPORT_ERRORS_PARAM_KEY);
    if (bulkReportErrors != null &&
        !URIUtils.getBoolean(bulkReportErrors).isPresent() &&
        !"on_error".equals(bulkReportErrors)) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
        REPORT_ERRORS_PARAM_KEY + " value must be a boolean.");
    }
    if (tdxReportErrors != null && bulkReportErrors != null) {
      _logger.warn("Both " + REPORT_ERRORS_PARAM_KEY + " and " +
          RETURN_ERRORS_PARAM_KEY + " specified, using " +
          RETURN_ERRORS_PARAM_KEY + ".");
    }
    String abortOnError = httpRequest.getParameterValue(ABORT_ON_ERROR_PARAM_KEY);
    if (abortOnError != null && !URIUtils.getBoolean(abortOnError).isPresent()) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
          ABORT_ON_ERROR_PARAM_KEY + " value must be a boolean.");
    }
    String allowPartialImport = httpRequest.getParameterValue(ALLOW_PARTIAL_IMPORT_PARAM_KEY);
    if (allowPartialImport != null && !URIUtils.getBoolean(allowPartialImport).isPresent()) {
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST,
          ALLOW_PARTIAL_IMPORT_PARAM_KEY + " value must be a boolean.");
    }
    if (allowPartialImport != null && abortOnError != null) {
      _logger.warn("Both " + ABORT_ON_ERROR_PARAM_KEY + " and " +
          ALLOW_PARTIAL_IMPORT_PARAM_KEY + " specified, using " +
          ALLOW_PARTIAL_IMPORT_PARAM_KEY + ".");
    }
  }

  /**
   * Determine if error messages should be included in the HTTP response.
   *
   * @param httpRequest the HTTP request
   * @return an empty Optional means "on_error", {@code true} means should
   * 		respond errors, {@code false} otherwise
   */
  public Optional<Boolean> shouldReportErrors(HttpRequest httpRequest) {
    // tdx_return_errors takes precedence whenever it is present, whatever value return_errors has.
    String responseParam =
      httpRequest.getParameterValue(RETURN_ERRORS_PARAM_KEY) != null ?
      httpRequest.getParameterValue(RETURN_ERRORS_PARAM_KEY) : httpRequest.getParameterValue(REPORT_ERRORS_PARAM_KEY);
    // "on_error" is reported as an empty Optional, which callers must keep distinct from true and
    // false.
    if (responseParam != null && "on_error".equals(responseParam)) {
      return Optional.empty();
    } else if (responseParam != null) {
      return Optional.ofNullable(URIUtils.getBooleanDefaultTrue(
          responseParam));
    }
    //Missing param means report errors
    return Optional.ofNullable(true);
  }

  /**
   * Determine if TDX should abort if an error occurs. If the request
   * parameter is not specified the value of this variable in the
   * configuration file is used. The value of this parameter defaults to
   * {@code true} if not specified in the configuration.
   *
   * @param httpRequest the HTTP request
   * @return abortOnError {@code true} if TDX request should abort on error;
   *      defaults to true if not specified in the http parameters, or set in
   *      the BloxWeb configuration.
   */
  public boolean shouldAbortOnError(HttpRequest httpRequest)
  {
    // tdx_allow_partial_import wins and is inverted: true means do not abort. Otherwise
    // abort_on_error decides, then the service-level default, which is true unless the service
    // sets abort_on_error.
    Optional<Boolean> allowPartialImport =
      URIUtils.getBoolean(httpRequest.getParameterValue(ALLOW_PARTIAL_IMPORT_PARAM_KEY));
    if (allowPartialImport.isPresent()) {
      return !allowPartialImport.get();
    } else {
      return URIUtils.getBoolean(httpRequest.getParameterValue(ABORT_ON_ERROR_PARAM_KEY),
          _handlerConfig._abortOnError);
    }
  }

  public boolean isDenseExport(HttpRequest httpRequest)
  {
    // Without the parameter, export is not dense.
    return URIUtils.getBoolean(httpRequest.getParameterValue(DENSE_EXPORT_PARAM_KEY), false);
  }

  /**
  * If the HTTP request for a delimited file export includes a file mode
  * parameter, return it as an Optional; otherwise, return empty.
  */
  public Optional<String> getFileMode(HttpRequest httpRequest)
  {
    String param = httpRequest.getParameterValue(FILE_MODE_PARAM_KEY);
    if (param == null)
    {
      return Optional.empty();
    } else
    {
      return Optional.of(param);
    }
  }

  public Optional<Boolean> getIgnoreIDBOnImport(HttpRequest httpRequest)
  {
    String param = httpRequest.getParameterValue(IGNORE_IDB_ON_IMPORT_PARAM_KEY);
    if (param == null)
    {
      return Optional.empty();
    } else
    {
      // An empty result means the parameter was either absent or not a recognised boolean.
      return URIUtils.getBoolean(param);
    }
  }

  /**
   * Return whether the current http method makes this operation an export.
   * Either an export or import is performed based on what HTTP Method we get
   */
  public boolean isExport(HttpMethod method)
  {
    // HEAD counts as an export, the same as GET.
    return method == HttpMethod.GET || method == HttpMethod.HEAD;
  }

  /**
   * Gets the file binding used by this handler, built from the raw binding
   * and validated against the service's HTTP method.
   */
  public ListenableFuture<FileBinding> getFileBinding()
  {
    // The binding is rebuilt and validated on every call, against the HTTP method configured for
    // the service rather than the request's method.
    return Futures.transform(Futures.immediateFuture(_rawBinding),
        new AsyncFunction<DelimitedFile.FileBinding,
                          FileBinding>() {

        @Override
        public ListenableFuture<FileBinding> apply(DelimitedFile.FileBinding fileBinding) throws Exception {
          try
          {
            // Build and validate the binding
            FileBinding binding = new FileBinding(_env, _rawBinding);
            binding.validate(HttpMethod.valueOf(_serviceConfig.getHttpMethod()));
            return Futures.immediateFuture(binding);
          } catch (RuntimeException e)
          {
            _logger.error("Error building predicate binding", e);
            // Runtime failures are logged and rethrown as a checked Exception, so the returned
            // future fails instead of the caller throwing.
            throw new Exception(e);
          }
        }
      });
  }

  /**
   * Initialize predicate info for all predicates and functions referenced
   * in the binding.
   */
  private Environment initPredicateInfo(DelimitedFile.FileBinding fileBinding)
    throws IOException
  {
    // Collect all predicates in this binding.
    List<String> qualifiedPredicates = new ArrayList<>();
    // Gathers every predicate name plus any import and export functions and their inverses. A name
    // can appear more than once.
    for (DelimitedFile.PredicateBinding predicateBinding:
      fileBinding.getPredicateList())
    {
      qualifiedPredicates.add(predicateBinding.getPredicateName());

      for (DelimitedFile.ColumnBinding columnBinding:
             predicateBinding.getColumnList())
      {
        if(columnBinding.hasImportFunction())
          qualifiedPredicates.add(columnBinding.getImportFunction());
        if(columnBinding.hasExportFunction())
          qualifiedPredicates.add(columnBinding.getExportFunction());
        if(columnBinding.hasImportFunctionInverse())
          qualifiedPredicates.add(columnBinding.getImportFunctionInverse());
        if(columnBinding.hasExportFunctionInverse())
          qualifiedPredicates.add(columnBinding.getExportFunctionInverse());
      }
    }

    PredicateInfoCache cache =
      _serviceConfig.getContext().getPredicateInfoCache(getWorkspace().getName());
    Environment env = new CacheEnvironment(cache);
    // Predicate info for all referenced names is looked up once, at construction, rather than per
    // request.
    env.getAll(qualifiedPredicates);
    return env;
  }

  /**
   * Gets the list of blocks that will be updated by this handler.
   */
  public List<String> getBlockNames() {
    return _blockNames;
  }

  /**
   * Gets the list of pulse predicate name/pulse id pairs that will be
   * updated.
   */
  public List<Tuple2<String,String>> getPulsePairs() {
    return _pulsePairs;
  }

  /**
   * Gets the service configuration for this TDX handler
   */
  public ServiceConfig getServiceConfig() {
    return _serviceConfig;
  }

  /**
   * Gets the temporary directory for storing large requests.
   */
  public File getTmpDirectory()
  {
    return _handlerConfig._tmpDir;
  }

  /**
   * Writes a HTML description of the delimited file handler. This will be
   * written as a list element that is part of a bigger list in the meta
   * service.
   */
  public void handlerDescription(StringBuilder response)
  {
    DelimitedFile.FileDefinition file = _rawBinding.getFile();

    response.append("<li>");
    response.append("delimiter: ");
    response.append(file.getDelimiter());

    response.append("<li>");
    response.append("columns:<ul>");
    for (DelimitedFile.FileColumn column : file.getColumnList())
    {
      response.append("<li>").append("'");
      response.append(column.getHeader()).append("'");
      response.append("<ul>");

      if (column.hasDescription())
      {
        response.append("<li>").append("description: ");
        response.append(column.getDescription()).append("</li>");
      }
      response.append("<li>").append("optionality: ");
      // required takes precedence over can_be_absent, and neither set means optional.
      if (column.getRequired())
      {
        response.append("required");
      }
      else if (column.getCanBeAbsent())
      {
        response.append("can_be_absent");
      }
      else
      {
        response.append("optional");
      }
      response.append("</li>");
      response.append("<li>");
      response.append("format: ");
      response.append(column.getFormat().getId());
      if (column.getFormat().getParamCount() > 0)
      {
        response.append(" (");
        // Format parameters are joined with ';', so params a and b render as "format: id (a;b)".
        response.append(Joiner.on(";").join(
            column.getFormat().getParamList()));
        response.append(")");
      }
      response.append("</li></ul></li>");
    }
    response.append("</ul>");
    response.append("</li>");
  }

  /**
   * Gets the workspace.
   */
  public Workspace getWorkspace() {
    return _workspace;
  }

  /**
   * Gets meta info for a delimited file and writes it into the response.
   */
  private ListenableFuture<HttpServletResponse> getMetaInfo(
      MediaType contentType,
      HttpServletRequest request,
      HttpServletResponse response) {
    _logger.info(contentType + " meta information requested for TDX " +
        "service at : " + _serviceConfig.getPrefix());

    try {
      if (MediaType.JSON_UTF_8.is(contentType)) {
        writeJsonResponse(response, contentType);
      } else if (MediaType.OCTET_STREAM.is(contentType)) {
        writeResponse(response, _rawBinding.toByteArray(), contentType);
      } else if (MediaType.HTML_UTF_8.is(contentType)) {
        // The HTML branch casts to Jetty's Request, so it needs a Jetty-backed request.
        BloxWebServerEndpoint endpoint =
            _serviceConfig.getContext().getEndpoint(
                ((Request) request).getConnection().getEndPoint());
        MetaHandler.doGetService(
            _serviceConfig, endpoint, request.getServerName(), response);
      } else {
        // Media types other than JSON, octet-stream and HTML get a 406.
        response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
      }
    } catch (Exception e) {
      // Errors are logged and reported as a server error, and the response is still returned as a
      // completed future.
      _logger.warn("Error during meta request.", e);
      if (!response.isCommitted()) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }

    return Futures.immediateFuture(response);
  }

  private void writeJsonResponse(HttpServletResponse response,
      MediaType contentType) throws IOException {
    String jsonMeta = JsonFormatFactory.create().printToString(_rawBinding);
    // The bytes are encoded as UTF-8 to match the JSON_UTF_8 media type.
    writeResponse(response, jsonMeta.getBytes("UTF-8"), contentType);
  }

  private void writeResponse(HttpServletResponse response, byte[] bytes,
      MediaType contentType)
      throws IOException {
    response.setContentType(contentType.toString());
    OutputStream os = response.getOutputStream();
    os.write(bytes);
    // The stream is flushed but left open for the container.
    os.flush();
  }

  /**
   * Process the incoming request to get a definition for how to deserialize the body,
   * and how to handle the request.
   *
   * @param request The HTTP Request.
   * @param tmpDir The user-defined temporary directory to store data
   * @return A definition for how to serialize a delim file request or response.
   */
  public static AsyncSerializationParameters getTdxSerializationParameters(
      HttpServletRequest request,
      File tmpDir)
  {
    // An empty header value is treated the same as a missing header.
    Optional<String> contentUri = Optional.ofNullable(request.getHeader("x-blox-content-uri"));
    Optional<String> responseContentUri = Optional.ofNullable(request.getHeader("x-blox-response-content-uri"));
    boolean contentLocation = (contentUri.isPresent() && !"".equals(contentUri.get()));
    boolean responseContentLocation = (responseContentUri.isPresent() && !"".equals(responseContentUri.get()));
    Boolean restoreRequest;
    Boolean unzipRequest;
    String method = request.getMethod();

    if (("POST".equals(method) || "PUT".equals(method)))
    {
      // A POST or PUT without a content URI has its body stored in tmpDir. It is unzipped only
      // when it is stored and gzip applies. GET and HEAD never store a request body.
      restoreRequest = !contentLocation;
      unzipRequest = restoreRequest && HandlerUtils.useGzipForRequest(request);
    }
    else
    {
      restoreRequest = false;
      unzipRequest = false;
    }

    // The response is restored through tmpDir unless the client gave a response content URI.
    Boolean restoreResponse = !responseContentLocation;
    Boolean gzippedResponse = HandlerUtils.useGzipForResponse(request);

    AsyncSerializationParameters result = new AsyncSerializationParameters();
    if (restoreRequest)
    {
      result.setStoreRequest(tmpDir);
    }
    if (restoreResponse)
    {
      result.setRestoreResponse(tmpDir);
    }
    result.setUnzipRequest(unzipRequest);
    result.setGzippedResponse(gzippedResponse);
    return result;
  }
}
