/*
 * Adds an asynchronous request protocol on top of a wrapped service handler, driven by the query
 * parameters lb_async, lb_async_id and lb_async_response. A start request clones the incoming
 * request, runs the wrapped handler against a collecting response, stores the exchange in the
 * cache and answers 201 at once, with a Location for polling. Polling reads the exchange status
 * that the future's callback updates. A final request copies the collected response, or its body
 * spooled to a file, to the client. DELETE with lb_async_id cancels running work, and DELETE with
 * lb_async_response drops the exchange from the cache.
 */
package com.dalbelix.bloxweb.handler.async;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.Handler;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.bloxweb.handler.HandlerWrapper;
import com.dalbelix.bloxweb.handler.ServiceHandler;
import com.dalbelix.bloxweb.handler.WebSocketHandler;
import com.dalbelix.bloxweb.util.IOUtils;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.concurrent.MoreFutures;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncHandler
    extends HandlerWrapper
{

  private static final Logger logger = SystemDLogger.getLogger("AsyncHandler");

  /**
   * Asks for async handling when true; on a service whose mode is ASYNC, a value of false asks for
   * sync handling.
   */
  private final static String PARAMETER_ASYNC_REQUEST = "lb_async";
  /**
   * Carries the exchange id when polling or cancelling.
   */
  private final static String PARAMETER_ASYNC_ID = "lb_async_id";
  /**
   * Carries the exchange id when fetching or deleting the final response.
   */
  private final static String PARAMETER_ASYNC_RESPONSE = "lb_async_response";

  /**
   * The service's configured mode; computeSyncModeFromRequest compares each request against it to
   * pick sync, async or rejection.
   */
  private final SyncMode syncMode;
  /**
   * Shared store of exchanges; later requests can only find ids that were added here and not yet
   * deleted.
   */
  private final AsyncResponseCache cache;


  public AsyncHandler(ServiceHandler handler, SyncMode syncMode,
      AsyncResponseCache cache)
  {
    super(handler);
    this.syncMode = syncMode;
    this.cache = cache;
  }

  @Override
  public ListenableFuture<HttpServletResponse> handle(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {

    // An empty result means the request asked for a mode the service forbids, for example
    // lb_async=true on a STRICT_SYNC service.
    Optional<SyncMode> syncModeFromRequest = computeSyncModeFromRequest(request);

    if(!syncModeFromRequest.isPresent()) {
      // sync mode incompatible with service
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      logger.warn("Sync mode requested incompatible with this service. " +
          "Service syncMode: " + syncMode);
      return Futures.immediateFuture(response);
    }

    // Only the ASYNC outcome goes through the protocol; SYNC requests reach the wrapped handler
    // unchanged.
    if (SyncMode.ASYNC.equals(syncModeFromRequest.get())) {
      return handleAsync(request, response);
    }

    // if the request is sync, just run it.
    return ((Handler) _handler).handle(request, response);
  }


  private ListenableFuture<HttpServletResponse> handleAsync(
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
  {

    // The order matters because the same parameters also select fetching and polling. DELETE is
    // checked first, and lb_async_response before lb_async_id, so a request carrying both ids is
    // treated as a request for the final response.
    if ("DELETE".equals(request.getMethod())
        && request.getParameter(PARAMETER_ASYNC_RESPONSE) != null) {
      return deleteCompletedTransaction(request, response);
    }

    if ("DELETE".equals(request.getMethod())
        && request.getParameter(PARAMETER_ASYNC_ID) != null) {

      return cancelRunningTransaction(request, response);
    }

    if (request.getParameter(PARAMETER_ASYNC_RESPONSE) != null) {
      // this reads the final response
      return handleFinalRequest(request, response);
    }

    if (request.getParameter(PARAMETER_ASYNC_ID) != null) {
      // this polls the request
      return handlePolling(request, response);
    }

    return handleStartAsyncRequest(request, response);
  }

  private ListenableFuture<HttpServletResponse> handleStartAsyncRequest(
      HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    // Captured before any work starts, so the time logged on success includes cloning and spooling
    // the request.
    final long startTime = System.currentTimeMillis();

    // create a dummy response that will be used to collect the
    // final result.
    AsyncHttpServletResponse asyncResponse = new AsyncHttpServletResponse();

    AsyncExchange asyncExchange = new AsyncExchange(asyncResponse);

    // get the serialization parameters
    AsyncSerializationParameters serializationParams
        = ((Handler) _handler).getSerializationParameters(request);

    // Set before cloning because cloneAndSerializeRequest reads the parameters back from the
    // exchange.
    asyncExchange.setSerializationParameters(serializationParams);

    // clone the request and seralize it, if required.
    final AsyncHttpServletRequest clonedRequest = cloneAndSerializeRequest(request, asyncExchange);

    // The handler gets the clone and the collecting response, because the client's response is
    // answered at once with 201.
    ListenableFuture<AsyncHttpServletResponse> future =
        ((Handler) _handler).handle(clonedRequest, asyncResponse);

    // The future is stored before the exchange enters the cache, so a cancel request that finds
    // the exchange can reach the running work.
    asyncExchange.setFuture(future);

    // add the response to the cache
    cache.add(asyncExchange);

    MoreFutures.compose(future, new FutureCallback<AsyncHttpServletResponse>()
    {
      @Override
      public void onFailure(Throwable t)
      {
        // Both outcomes remove the spooled request body, because the wrapped handler no longer
        // needs it once its future finishes either way.
        if (serializationParams.isStoreRequest()) {
          // try to delete request file
          deleteRequestFile(clonedRequest);
        }

        // Cancellation, such as the one cancelRunningTransaction triggers with
        // future.cancel(true), marks the exchange ABORTED and discards its response file. Any
        // other error marks it FAILED, and its collected response stays fetchable.
        if (t instanceof CancellationException) {
          logger.error(
              String.format("Async request '%s' aborted.",
                  asyncExchange.getId()),
              t);
          asyncExchange.setStatus(AsyncExchange.Status.ABORTED);

          // delete response file
          AsyncResponseCache.deleteResponseFile(asyncExchange);
        } else {
          logger.error(
              String.format("Error while processing async request '%s'.",
                  asyncExchange.getId()),
              t);
          asyncExchange.setStatus(AsyncExchange.Status.FAILED);
        }
      }

      @Override
      public void onSuccess(AsyncHttpServletResponse result)
      {
        if (serializationParams.isStoreRequest()) {
          // try to delete request file
          deleteRequestFile(clonedRequest);
        }

        asyncExchange.setStatus(AsyncExchange.Status.COMPLETED);

        // Elapsed wall-clock milliseconds from the start request to completion, for the debug log
        // only.
        long timeLapse = System.currentTimeMillis() - startTime;

        logger.debug(String.format(
            "Async processing completed. Id: '%s', time: %s ms",
            asyncExchange.getId(),
            timeLapse));
      }
    });

    // The client gets 201 immediately with no body; the result is obtained later through the
    // Location URL.
    logAndSendMessage(response, HttpServletResponse.SC_CREATED,
        "Async requested created with id " + asyncExchange.getId(),
        "start");

    // Points the client at the polling URL: lb_async is dropped and lb_async_id=<id> is added,
    // built from the cloned request's URL.
    response.addHeader("Location",
        getNewLocation(clonedRequest, PARAMETER_ASYNC_REQUEST,
            PARAMETER_ASYNC_ID, asyncExchange.getId()));

    return Futures.immediateFuture(response);
  }

  /**
   * Reports progress without blocking: 404 for an unknown id, 400 once aborted, 303 once finished,
   * and 200 while still STARTED.
   */
  private ListenableFuture<HttpServletResponse> handlePolling(
      HttpServletRequest request, HttpServletResponse response)
  {
    final String id = request.getParameter(PARAMETER_ASYNC_ID);

    Optional<AsyncExchange> exchangeOpt = cache.getAsyncExchange(id);

    if (!exchangeOpt.isPresent()) {
      logAndSendMessage(response, HttpServletResponse.SC_NOT_FOUND,
          String.format("Async request %s not found.", id),
          "polling");

      return Futures.immediateFuture(response);
    }

    AsyncExchange exchange = exchangeOpt.get();

    switch (exchange.getStatus()) {
      case ABORTED: {
        logAndSendMessage(response, HttpServletResponse.SC_BAD_REQUEST,
            String.format("Async request %s has been aborted.", id),
            "polling");
        break;
      }
      // FAILED also redirects to the final result, because the collecting response may hold the
      // error the wrapped handler wrote.
      case FAILED:
      case COMPLETED: {
        logAndSendMessage(response, HttpServletResponse.SC_SEE_OTHER,
            String.format("Async request %s completed. See Location header " +
                    "for final result.",
                id),
            "polling");

        // Swaps lb_async_id for lb_async_response, so following the redirect lands in
        // handleFinalRequest.
        response.addHeader("Location",
            getNewLocation(request, PARAMETER_ASYNC_ID,
                PARAMETER_ASYNC_RESPONSE, id));
        break;
      }
      default: {
        logAndSendMessage(response, HttpServletResponse.SC_OK,
            String.format("Async request %s still ongoing.", id),
            "polling");
        break;
      }
    }

    return Futures.immediateFuture(response);
  }

  /**
   * Returns the collected response only once the exchange is COMPLETED or FAILED; STARTED gives
   * 404 and ABORTED gives 424.
   */
  private ListenableFuture<HttpServletResponse> handleFinalRequest(
      HttpServletRequest request, HttpServletResponse response)
      throws IOException
  {

    final String id = request.getParameter(PARAMETER_ASYNC_RESPONSE);

    Optional<AsyncExchange> exchangeOpt = cache.getAsyncExchange(id);

    if (!exchangeOpt.isPresent()) {
      logAndSendMessage(response, HttpServletResponse.SC_NOT_FOUND,
          String.format("Async request %s not found.", id),
          "asyncResponse");

      return Futures.immediateFuture(response);
    }

    AsyncExchange exchange = exchangeOpt.get();

    switch (exchange.getStatus()) {
      case ABORTED: {
        // 424 Failed Dependency
        logAndSendMessage(response, 424,
            String.format("Async request %s aborted.", id),
            "asyncResponse");
        break;
      }
      case STARTED: {
        logAndSendMessage(response, HttpServletResponse.SC_NOT_FOUND,
            String.format("Async request %s not completed.", id),
            "asyncResponse");
        break;
      }
      default: {
        try {
          copyResponseFromAsyncResponse(response, exchange);
          // Uses logMessage rather than logAndSendMessage, so the status already copied from the
          // collected response is left in place.
          logMessage(exchange.getResponse().getStatus(),
              String.format("Async request %s returned successfully.", id),
              "asyncResponse");
        } catch (URISyntaxException e) {
          // Reached when the stored content URI cannot be parsed; the client gets 500 instead of
          // the result.
          logAndSendMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
              String.format("Error unserializing response for async request %s.", id),
              "asyncResponse");
        }
        break;
      }
    }

    return Futures.immediateFuture(response);
  }

  /**
   * Cancelling only has an effect while STARTED; finished or aborted exchanges are reported but
   * left unchanged, and COMPLETED ones give 409.
   */
  private ListenableFuture<HttpServletResponse> cancelRunningTransaction(
      HttpServletRequest request, HttpServletResponse response)
  {
    final String id = request.getParameter(PARAMETER_ASYNC_ID);

    Optional<AsyncExchange> exchangeOpt = cache.getAsyncExchange(id);

    if (!exchangeOpt.isPresent()) {
      logAndSendMessage(response, HttpServletResponse.SC_NOT_FOUND,
          String.format("Async request %s not found.", id),
          "cancel");

      return Futures.immediateFuture(response);
    }

    AsyncExchange exchange = exchangeOpt.get();
    switch (exchange.getStatus()) {
      case ABORTED: {
        // already aborted. we dont really care.
        logAndSendMessage(response, HttpServletResponse.SC_OK,
            String.format("Async request %s aborted.", id),
            "cancel");
        break;
      }

      case FAILED: {
        logAndSendMessage(response, HttpServletResponse.SC_OK,
            String.format("Async request %s failed.", id),
            "cancel");
        break;
      }

      case COMPLETED: {
        // this request already completed. we cant do much at this point.
        logAndSendMessage(response, HttpServletResponse.SC_CONFLICT,
            String.format("Async request %s already completed.", id),
            "cancel");
        break;
      }
      default: {
        // cancel the future
        ListenableFuture<AsyncHttpServletResponse> future = exchange.getFuture();

        // Guards against an exchange whose future was never set.
        if (future != null) {
          future.cancel(true);
        }

        // The reply is 202 rather than 200, because the status only becomes ABORTED later, when
        // the future's failure callback sees the CancellationException.
        logAndSendMessage(response, HttpServletResponse.SC_ACCEPTED,
            String.format("Async request %s abort submitted.", id),
            "cancel");
        break;
      }
    }

    return Futures.immediateFuture(response);
  }

  /**
   * Removes the exchange whatever its status; it does not cancel a running future, which is done
   * by DELETE with lb_async_id.
   */
  private ListenableFuture<HttpServletResponse> deleteCompletedTransaction(
      HttpServletRequest request, HttpServletResponse response)
  {
    final String id = request.getParameter(PARAMETER_ASYNC_RESPONSE);

    Optional<AsyncExchange> exchangeOpt = cache.getAsyncExchange(id);

    if (!exchangeOpt.isPresent()) {
      // An unknown id gives 410 Gone rather than 404, since a repeated delete is the usual reason
      // for a missing id.
      logAndSendMessage(response, HttpServletResponse.SC_GONE,
          String.format("Async request %s not found. " +
                  "May have already been deleted.",
              id),
          "delete");

      return Futures.immediateFuture(response);
    }

    AsyncExchange exchange = exchangeOpt.get();

    // delete will blow away regardless of the current
    // state of the request
    cache.delete(exchange.getId());

    logAndSendMessage(response, HttpServletResponse.SC_OK,
        String.format("Async request %s deleted.", id),
        "delete");

    return Futures.immediateFuture(response);
  }

  /**
   * Creates a clone of the request, storing its body in a file if required.
   */
  private AsyncHttpServletRequest cloneAndSerializeRequest(
      HttpServletRequest request, AsyncExchange exchange)
      throws IOException
  {
    AsyncSerializationParameters serializationParams = exchange.getSerializationParameters();

    // The store flag goes to cloneRequest because the body is read from the original stream here
    // instead.
    AsyncHttpServletRequest clonedRequest = AsyncHttpServletRequest.cloneRequest
        (request, serializationParams.isStoreRequest());

    // Requires getRequestFilePath to be present whenever isStoreRequest is true, since get() is
    // called without a check.
    if (serializationParams.isStoreRequest()) {
      ServletInputStream sis = request.getInputStream();
      File requestFile = IOUtils.createTempFile("lb-web-server-async-request",
          ".data",
          serializationParams.getRequestFilePath().get());

      // mark for elimination when JVM shuts down.
      requestFile.deleteOnExit();

      IOUtils.writeFile(sis, requestFile,
          serializationParams.isUnzipRequest());

      // The stored body is already unzipped, so the gzip content-encoding would no longer describe
      // it.
      if (serializationParams.isUnzipRequest()) {
        // will un-zip the file. remove header, if we need to reading
        // it for any reason - like webtester or duplicate request
        clonedRequest.removeHeaderValue("content-encoding", "gzip");
      }

      // add the received header
      clonedRequest.addHeader("x-blox-content-uri",
          String.format("file://%s", requestFile.getAbsolutePath()));
    }

    // The response file name is built from the exchange id; for id abc it ends in
    // lb-web-server-async-responseabc.data under the configured response directory, which must be
    // present here.
    if (serializationParams.isRestoreResponse()) {
      clonedRequest.addHeader("x-blox-response-content-uri",
          String.format("file://%s/lb-web-server-async-response%s.data",
              serializationParams.getResponseFilePath().get().getAbsolutePath(),
              exchange.getId()));
    }

    return clonedRequest;
  }


  /**
   * Copies the data from the async response to the final response.
   *
   * @param response
   * @param exchange
   * @throws IOException
   * @throws URISyntaxException
   */
  private void copyResponseFromAsyncResponse(HttpServletResponse response,
      AsyncExchange exchange)
      throws IOException, URISyntaxException
  {
    AsyncHttpServletResponse asyncResponse = exchange.getResponse();
    AsyncSerializationParameters serializationParams = exchange.getSerializationParameters();

    // The wrapped handler sets this header on the collecting response when it wrote the body to a
    // file rather than into the response.
    Optional<String> contentUri = asyncResponse
        .getStringHeader("x-blox-content-uri");

    // The file is used only when restoring was configured and the header exists; otherwise copyTo
    // transfers the body held in memory.
    boolean contentWriteRequired = serializationParams.isRestoreResponse()
        && contentUri.isPresent();

    List<String> excludeHeaders = new ArrayList<>();
    if (contentWriteRequired) {
      File file = null;
      try {
        file = HandlerUtils.getFileFromUri(contentUri.get());
        file.deleteOnExit();
      } catch (URISyntaxException e) {
        logger.error(String.format(
            "Error writting async response (%s). Invalid response URL: %s ",
            exchange.getId(),
            contentUri.get()),
            e);
        // just rethrow here
        throw e;
      }
      // copy over response
      IOUtils.writeInto(file, response.getOutputStream(), false);
      // will copy over headers
      excludeHeaders.add("x-blox-content-uri");

      if (serializationParams.isGzippedResponse()) {
        response.addHeader("content-encoding", "gzip");
      }
    }

    // The final flag is false when the body was already streamed from the file, so the body is not
    // copied a second time.
    asyncResponse.copyTo(response, excludeHeaders, !contentWriteRequired);
  }


  public static String getNewLocation(HttpServletRequest request,
      String removeParameter,
      String addParameter, String addValue)
  {
    StringBuffer url = request.getRequestURL();
    String queryString = Optional.ofNullable(request.getQueryString())
        .orElse("");

    url.append('?')
        .append(addParameter)
        .append('=')
        .append(addValue);

    if (!request.getMethod().equals("HEAD")
        && !request.getMethod().equals("GET")) {
      // Skipped when the query already carries an override, which is kept because it stays in the
      // appended query string.
      if (!queryString.contains("X-HTTP-Method-Override")) {
        url.append('&')
            .append("X-HTTP-Method-Override")
            .append('=')
            .append(request.getMethod());
      }
    }

    if (removeParameter != null) {
      queryString = URIUtils.removeParameter(queryString, removeParameter);
    }

    if (queryString.isEmpty()) {
      return url.toString();
    } else {
      url.append('&')
          .append(queryString);

      return url.toString();
    }
  }

  private void deleteRequestFile(AsyncHttpServletRequest request)
  {
    // delete the file
    String fileUri = Optional.ofNullable(
        request.getHeader("x-blox-content-uri")
    ).orElse("");
    File file = null;
    try {
      file = HandlerUtils.getFileFromUri(fileUri);
      file.delete(); // might need to do something if this fails.
    } catch (URISyntaxException e) {
      logger.warn(
          String.format("Error deleting request file. fileUri: %s", fileUri));
    }
  }

  /**
   * Sets only the status and writes no body; the message goes to the debug log.
   */
  private void logAndSendMessage(HttpServletResponse response, int statusCode,
      String message,
      String type)
  {
    response.setStatus(statusCode);
    logMessage(statusCode, message, type);
  }

  private void logMessage(int statusCode, String message, String type)
  {
    // For example "[polling] 200 - Async request abc still ongoing.".
    logger.debug(
        String.format("[%s] %s - %s", type, statusCode, message));
  }

  /**
   * STRICT_SYNC rejects any async marker, and STRICT_ASYNC rejects an explicit lb_async=false.
   * ASYNC defaults to async unless lb_async is false, and SYNC defaults to sync unless an async
   * marker is present.
   */
  private Optional<SyncMode> computeSyncModeFromRequest(HttpServletRequest request) {
    // compute service sync mode and params
    switch (syncMode){
      case STRICT_SYNC: {
        if(isAsyncRequest(request))
          return Optional.empty();
        return Optional.of(SyncMode.SYNC);
      }
      case STRICT_ASYNC: {
        if(isSyncRequest(request)) {
          return Optional.empty();
        }
        return Optional.of(SyncMode.ASYNC);
      }
      case ASYNC: {
        if(isSyncRequest(request))
          return Optional.of(SyncMode.SYNC);
        return Optional.of(SyncMode.ASYNC);
      }
      case SYNC: {
        if(isAsyncRequest(request))
          return Optional.of(SyncMode.ASYNC);
        else
          return Optional.of(SyncMode.SYNC);
      }
    }
    // Reached only for a SyncMode value that has no case above; the request is then treated as
    // incompatible.
    return Optional.empty();
  }

  private boolean isSyncRequest(HttpServletRequest request) {
    // An absent lb_async counts as true, so a request counts as sync only when the parameter reads
    // as false.
    return !URIUtils.getBoolean(request.getParameter(PARAMETER_ASYNC_REQUEST), true);
  }

  /**
   * Either id parameter also counts as async, so polling or fetching on a STRICT_SYNC service is
   * rejected with 400.
   */
  private boolean isAsyncRequest(HttpServletRequest request) {
    // no polling for "sync" services since there is not guarantee of
    // persistence
    return URIUtils.getBoolean(request.getParameter(PARAMETER_ASYNC_REQUEST), false)
        || request.getParameter(PARAMETER_ASYNC_ID) != null
        || request.getParameter(PARAMETER_ASYNC_RESPONSE) != null;
  }

  /**
   * Unlike the base class, a wrapped handler that is not a WebSocketHandler passes validation here
   * instead of causing 406.
   */
  @Override
  public void validate(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException
  {
    if(_handler instanceof WebSocketHandler)
      super.validate(req, resp);
  }
}
