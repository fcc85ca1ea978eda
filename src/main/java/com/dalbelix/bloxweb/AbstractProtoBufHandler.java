package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.abort.AbortMessage;
import com.dalbelix.bloxweb.delim.PredicateMonitor;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.BloxCommand.Command;
import com.dalbelix.connect.ConnectBlox.Request;
import com.dalbelix.connect.ConnectBlox.Response;
import com.dalbelix.connect.ConnectBlox.Transaction;
import com.dalbelix.net.HttpRequest;
import com.dalbelix.net.InternetMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

/**
 * A base class for a handler (using protobuffers) that allows customizing
 * additional commands and how a response is handled.
 * 
 */
public abstract class AbstractProtoBufHandler extends ProtoBufHandler
{
  public AbstractProtoBufHandler()
  {
    super();
  }

  public AbstractProtoBufHandler(String logger)
  {
    super(logger);
  }

  @Override
  public void description(StringBuilder s)
  {
    s.append("<li>ConnectBlox ProtoBufHandler</li>");
  }

  /**
   * Return a non-null builder to build the transaction synchronously. Returning null falls through
   * to buildTransactionAsync.
   */
  public Transaction.Builder buildTransaction(ProtoBufExchange exchange)
    throws InvalidProtocolBufferException, InvalidRequestException
  {
    return null;
  }

  /**
   * Consulted only when buildTransaction returned null. Returning null here as well means no
   * ConnectBlox request is sent at all.
   */
  public ListenableFuture<Transaction.Builder> buildTransactionAsync(
    final ProtoBufExchange exchange)
    throws InvalidProtocolBufferException, InvalidRequestException
  {
    return null;
  }

  public abstract void buildResponse(Response response,
    ProtoBufExchange exchange) throws InvalidProtocolBufferException;

  /**
   * Default content type; subclasses override it to declare their own.
   */
  public String getContentType()
  {
    return "application/octet-stream";
  }

  private ListenableFuture<Request.Builder> buildRequest(
    final HttpServletRequest servletRequest,
    final ProtoBufExchange protoExchange, final PredicateMonitor monitor)
    throws IOException, InvalidRequestException
  {
    // A null builder reaches handleInternal as "no request", which then builds the response from
    // null instead of executing anything.
    if (servletRequest == null)
      return Futures.immediateFuture(null);

    final Transaction.Builder builder = buildTransaction(protoExchange);
    final ListenableFuture<Transaction.Builder> future =
      builder != null ? Futures.immediateFuture(builder)
        : buildTransactionAsync(protoExchange);
    
    // Neither the synchronous nor the asynchronous hook supplied a transaction.
    if (future == null)
      return Futures.immediateFuture(null);
    
    return Futures.transform(future,
      new AsyncFunction<Transaction.Builder, Request.Builder>()
      {
        @Override
        public ListenableFuture<Request.Builder> apply(
          final Transaction.Builder txnBuilder) throws Exception
        {
          // The async hook may complete with null, which is treated the same as no transaction.
          if (txnBuilder == null)
            return Futures.immediateFuture(null);

          HttpRequest request = InternetMessages.wrap(servletRequest);
          HttpControl.Request httpReq =
            HttpControlUtils.createRequest(_service, request, request);
          final Optional<Command> authCmd =
            HttpControlUtils.createAuthCommand(_service, request);

          if (GlobalConfig.getLogHttp() && httpReq != null)
          {
            HandlerUtils.logMessage(_logger, "http request " +
              getLogDetails(protoExchange), httpReq.toString());
          }
          
          return Futures.transform(getAdditionalCommands(request, protoExchange),
            new AsyncFunction<Iterable<BloxCommand.Command>, Request.Builder>()
            {
              @Override
              public ListenableFuture<Request.Builder> apply(
                Iterable<Command> commands)
              {
                // Order matters. Additional commands go after the handler's own commands. The auth
                // command is inserted at index 0, and then the HTTP import is inserted at index 0
                // ahead of it. The result is: import, auth, main commands, additional commands.
                txnBuilder.addAllCommand(commands);
                if (authCmd.isPresent())
                  txnBuilder.addCommand(0, authCmd.get());
                if (httpReq != null)
                  txnBuilder.addCommand(0, ConnectBloxUtils
                    .buildImportProtoBuf(httpReq.toByteArray()));
                // Decorated last, so the monitor sees the complete command list.
                monitor.decorateRequest(txnBuilder);

                return Futures.immediateFuture(Request.newBuilder()
                  .setTransaction(txnBuilder.build()));
              }
            });
        }
      });
  }

  /**
   * Provides additional commands to be appended to the transaction. This method
   * is invoked after {@link #buildTransaction(ProtoBufExchange)} but before
   * calling the service.
   * 
   * @param request
   * @param exchange
   * @return no commands by default
   * @throws IOException
   */
  protected ListenableFuture<Iterable<Command>> getAdditionalCommands(
    final HttpRequest request, final ProtoBufExchange exchange)
    throws IOException
  {
    // Must yield an empty iterable rather than null, because the result is passed straight to
    // addAllCommand.
    return Futures.immediateFuture(new ArrayList<>());
  }

  /**
   * Called after processing the response from the datalog service. This method
   * allows to implement additional post-processing logic.
   * <p>
   * 
   * The default implementation simply returns the exchange unmodified.
   * 
   * @param request
   * @param response
   * @param exchange
   * @return the exchange
   * @throws IOException
   */
  protected ListenableFuture<ProtoBufExchange> postProcess(HttpRequest request,
    Response response, ProtoBufExchange exchange) throws IOException
  {
    // The returned future is what handle completes with, so overrides may substitute a different
    // exchange.
    return Futures.immediateFuture(exchange);
  }

  /**
   * Handles request by sending it to the datalog service. It uses
   * {@link #buildTransaction(ProtoBufExchange)} for building the main
   * transaction and
   * {@link #getAdditionalCommands(HttpRequest, ProtoBufExchange)} to add any
   * additional commands. The response is then handled using
   * {@link #buildResponse(Response, ProtoBufExchange)}, which performs the
   * context-specific response transformation. Once the response has been
   * processed, {@link #postProcess(HttpRequest, Response, ProtoBufExchange)} is
   * called to perform any other post-processing, including adding additional
   * protobuf messages to the response.
   * 
   * @param request
   * @param response
   * @param protoExchange
   * @return the processed exchange
   * @throws ServletException
   * @throws IOException
   */
  private ListenableFuture<ProtoBufExchange>
    handleInternal(final HttpServletRequest request,
      final HttpServletResponse response, final ProtoBufExchange protoExchange)
      throws ServletException, IOException, InvalidProtocolBufferException,
      InvalidRequestException
  {
    // include the ConnectBlox predicate monitor, that is use to capture results
    // of the datalog service and later, extract them from the response
    final PredicateMonitor monitor =
      new PredicateMonitor(getWorkspaceRequired().getName(), _service.getPrefix(), _logger);

    // obtain the protobuf request and setup the control message
    final ListenableFuture<Request.Builder> futureReqBuilder =
      buildRequest(request, protoExchange, monitor);

    // Runs once ConnectBlox answers. Either the answer becomes a ServiceException, or it goes
    // through buildResponse and postProcess.
    AsyncFunction<Response, ProtoBufExchange> cbProtoBufHandler =
      new AsyncFunction<Response, ProtoBufExchange>()
      {
        @Override
        public ListenableFuture<ProtoBufExchange> apply(
          Response connectResponse) throws IOException, ServletException
        {
          // Monitored predicate results are extracted from the response before anything else
          // inspects it.
          connectResponse = monitor.processPredicateMonitors(connectResponse);

          if (connectResponse.hasException())
          {
            String message = connectResponse.getException().getMessage();

            LogUtils.logMessage(_logger, "exception message", message,
              Level.ERROR);

            // Logging failures are swallowed, so they cannot replace the ServiceException thrown
            // below. This includes the blocking get on the request future and the request
            // formatting.
            try
            {
              if (GlobalConfig.getLogExceptionDetails())
              {
                LogUtils.logMessage(_logger, "exception connectblox response",
                  connectResponse.toString(), Level.ERROR);
  
                if (_service.getRequestDescriptor() != null)
                {
                  LogUtils.logMessage(_logger, "exception connectblox request",
                    futureReqBuilder.get().build().toString(), Level.ERROR);
                  LogUtils.logMessage(_logger, "exception request", 
                    DescriptorUtils.format(_service.getRequestDescriptor(),
                      protoExchange.getRequestBytes()), Level.ERROR);
                }
              }
            }
            catch (Throwable t)
            {
              _logger.debug("Error while logging connectblox exception "+t);
            }

            // check if there is an abort message in the exception, and if so,
            // generate an error-code with it
            List<AbortMessage> abortMessages =
              AbortMessage.getAbortMessages(message);
            // Abort messages become a specific error code. Anything else becomes a generic 500
            // RUNTIME_EXCEPTION, which carries the message text only in debug mode.
            if (!abortMessages.isEmpty())
            {
              throw new ServiceException(
                AbortMessage.createSimpleErrorCode(abortMessages));
            }

            // otherwise raise generic exception
            else
            {
              throw new ServiceException(
                new SimpleErrorCode("RUNTIME_EXCEPTION", 500,
                  GlobalConfig.getDebug() ? "Runtime exception: " + message
                    : ""));
            }
          }
          else
          {
            // buildResponse is skipped when there is no response protocol or the encoding is NONE.
            // postProcess still runs in either case.
            if (_service.hasResponseProtocol()
              && !_service.getResponseEncoding().equals(Encoding.NONE))
            {
              buildResponse(connectResponse, protoExchange);
            }

            ListenableFuture<ProtoBufExchange> future =
              postProcess(InternetMessages.wrap(request), connectResponse,
                protoExchange);

            return future;
          }
        }
      };

    return Futures.transform(futureReqBuilder,
      new AsyncFunction<Request.Builder, ProtoBufExchange>()
      {
        @Override
        public ListenableFuture<ProtoBufExchange>
          apply(Request.Builder builder) throws InvalidProtocolBufferException
        {
          // No ConnectBlox call is made. The same response-protocol check as on success decides
          // whether buildResponse runs, here with a null response.
          if (builder == null) {
            // request is null: we can assume response is null as well
            if (_service.hasResponseProtocol() &&
              _service.getResponseEncoding() != Encoding.NONE)
              buildResponse(null, protoExchange);
            return Futures.immediateFuture(protoExchange);
          }
	          
          // identify the client by the service
          builder.setClientId(_service.toString());
	
          // The ConnectBlox response is handed to cbProtoBufHandler for exception checks and
          // response building.
          return Futures.transform(
            ConnectBloxExecutors.createDefaultNoExceptions(_logger)
              .execute(builder),
            cbProtoBufHandler);
        }
      });
  }

  /**
   * Executes
   * {@link AbstractProtoBufHandler#handleInternal(HttpServletRequest, HttpServletResponse, ProtoBufExchange)}
   * and additionally sets response status code to 200 on success.
   */
  @Override
  public ListenableFuture<ProtoBufExchange>
    handle(final HttpServletRequest request, final HttpServletResponse response,
      final ProtoBufExchange exchange) throws ServletException, IOException,
      InvalidProtocolBufferException, InvalidRequestException
  {
    ListenableFuture<ProtoBufExchange> future =
      handleInternal(request, response, exchange);

    Futures.addCallback(future, new FutureCallback<ProtoBufExchange>()
    {
      @Override
      public void onSuccess(ProtoBufExchange result)
      {
        // Set only on success. On failure the status is left to whoever handles the failed future.
        response.setStatus(HttpServletResponse.SC_OK);
      }

      @Override
      public void onFailure(Throwable t)
      {
        // no-op
      }
    });

    return future;
  }

}
