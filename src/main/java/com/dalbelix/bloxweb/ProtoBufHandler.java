/*
 * Serves HTTP endpoints whose request and response bodies are protocol buffer messages, sent as
 * binary or as JSON. The public handle first hands off to a lazily built meta handler when the
 * "meta" parameter is above this handler's level. Otherwise it checks Content-Type and Accept
 * against the service's configured encoding and throws 415 or 406 on a mismatch. createExchange
 * then reads the body, gunzipping it if needed, into a ProtoBufExchange and records a 400 error
 * for bad JSON. The subclass's abstract handle fills in the response, a fallback turns
 * ServiceException failures into error responses, and a transform writes the status and the body,
 * gzipped if requested.
 */
package com.dalbelix.bloxweb;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UninitializedMessageException;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.net.AcceptHeaderUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.eclipse.jetty.http.HttpException;

/**
 * Base class for protocol buffer based endpoints.
 */
public abstract class ProtoBufHandler extends AbstractHandler {

  /**
   * Created on first use by getMetaHandler and reused afterwards; only read or written under that
   * method's lock.
   */
  private Handler _metaHandler = null;

  /**
   * Used to decode JSON request bodies; JSON responses are encoded with "UTF-8" by name in handle,
   * so the two must stay in step.
   */
  private static Charset _defaultCharSet = Charsets.UTF_8;

  public ProtoBufHandler() {
    this("ProtoBuf");
  }

  public ProtoBufHandler(String loggerName) {
    super(loggerName);
  }

  /**
   * Synchronized so that concurrent first requests create one meta handler. A meta handler has its
   * own meta handler one level higher, which gives the chain of levels.
   */
  private synchronized Handler getMetaHandler() {
    if (_metaHandler == null) {
      _metaHandler = new ProtoBufMetaHandler(this);
    }
    return _metaHandler;
  }

  /**
   * Meta-protocol level.  The lower the level, the "higher up" the meta
   * protocol stack this handler is.  The ProtoBufMetaHandler of a level 0
   * handler is at level 1.
   **/
  protected int getMetaLevel() {
    // ProtoBufMetaHandler overrides this to return its wrapped handler's level plus one.
    return 0;
  }

  /**
   * Subclasses read the request from the exchange, set its response and complete the future. A
   * ServiceException failure becomes an error response; an InvalidRequestException thrown here is
   * written straight to the client.
   */
  protected abstract ListenableFuture<ProtoBufExchange> handle(HttpServletRequest req,
                                          HttpServletResponse resp,
                                          ProtoBufExchange exchange)
      throws
      ServletException,
      IOException,
      InvalidProtocolBufferException,
      InvalidRequestException;

  protected ProtoBufExchange createExchange(final HttpServletRequest request,
                                            final HttpServletResponse response)
      throws IOException, ServletException {

    // Empty when the key is absent, and also when the key is present with a null value, because of
    // ofNullable.
    Optional<String> jsonParsing = _service.hasParameterKey("json_parsing") ?
        Optional.ofNullable(_service.getParameterValue("json_parsing")) :
        Optional.empty();

    Optional<String> jsonPrinting = _service.hasParameterKey("json_printing") ?
        Optional.ofNullable(_service.getParameterValue("json_printing")) :
        Optional.empty();

    // The shorter constructor, with no request builder, is used when the service declares no
    // request protocol.
    ProtoBufExchange exchange = hasRequestProtocol() ?
        new ProtoBufExchange(getRequestBuilder(), getResponseBuilder(),
            jsonParsing, jsonPrinting)
        : new ProtoBufExchange(getResponseBuilder(),
            jsonParsing, jsonPrinting);
    // The whole body is buffered in memory before any parsing, decompressed first when the request
    // says it is gzipped.
    boolean isGzip = HandlerUtils.useGzipForRequest(request);
    InputStream is = request.getInputStream();
    if (isGzip) {
      is = new GZIPInputStream(is);
    }
    byte[] requestBytes;
    try {
      requestBytes = ByteStreams.toByteArray(is);
    } finally {
      // Only the gzip wrapper is closed here, and closing it also closes the servlet stream
      // beneath it; a plain servlet stream is left to the container.
      if (isGzip) {
        is.close();
      }
    }

    if (exchange.hasRequest()) {
      // The body counts as JSON when the encoding is JSON, or when the encoding is AUTO and the
      // Content-Type is application/json.
      if (requestIsJson(request)) {
        String json = new String(requestBytes, _defaultCharSet);
        if (!isConfidential() && GlobalConfig.getLogMessages()) {
          HandlerUtils
              .logMessage(_logger, "json request " + getLogDetails(exchange),
                  json + "\n");
        }
        try {
          exchange.setRequestJSON(json);
          // The result is discarded. The call forces conversion to binary so that malformed JSON
          // or missing required fields fail here and become a 400 response before the subclass
          // runs.
          exchange.getRequestBytes();
        } catch (InvalidProtocolBufferException e) {
          handleInvalidProtobuf(exchange, e, json);
        } catch (UninitializedMessageException e) {
          handleInvalidProtobuf(exchange, e, json);
        }
      } else {
        // Binary bodies are stored unparsed, so a malformed one only fails when something later
        // asks for the message.
        exchange.setRequestBytes(requestBytes);
        // XXX should we try and parse here to catch bad requests before
        // services are invoked?
      }
    }
    // Logging needs a request descriptor; confidential handlers log their description instead of
    // the message content.
    if (GlobalConfig.getLogMessages()
        && _service.getRequestDescriptor()!= null) {
      if (isConfidential()) {
        StringBuilder sb = new StringBuilder();
        sb.append("confidential: ");
        description(sb);
        sb.append("\n");
        HandlerUtils.logMessage(_logger, "request " + getLogDetails(exchange),
            sb.toString());
      } else {
        // format parses the request, so an unparsable request throws here and is not logged.
        try {
          HandlerUtils.logMessage(_logger,
            "request " + getLogDetails(exchange),
            DescriptorUtils.format(exchange.getRequestMessage()));
        } catch (InvalidProtocolBufferException e) {
          // an unparsable request is just not logged
        }
      }
    }
    return exchange;
  }

  /**
   * Records a 400 error on the exchange instead of throwing, so createExchange returns normally
   * and the public handle sees hasErrorResponse and skips the subclass. The raw JSON goes into the
   * error text and the log only when the handler is not confidential.
   */
  private void handleInvalidProtobuf(ProtoBufExchange exchange, Exception e,
      String json) {
    String error = "Invalid JSON Request: " + e.getMessage();
    if (!isConfidential()) {
      error += json + "\n";
      LogUtils.logMessage(_logger, "invalid json request " +
          getLogDetails(exchange) + "\n" + e.getMessage(), json + "\n",
          Level.ERROR);
    }
    exchange.setErrorResponse(
        ErrorReport.Response.newBuilder().
            setErrorCode("INVALID_PROTOCOL_BUFFER").
            setError(error).
            build(), HttpServletResponse.SC_BAD_REQUEST);
  }

  @Override
  public ListenableFuture<HttpServletResponse> handle(final HttpServletRequest request,
                                     final HttpServletResponse resp) throws ServletException, IOException {

    String metaParam = request.getParameter("meta");

    // A non-numeric "meta" value makes parseInt throw NumberFormatException. Example: meta=1 on a
    // level 0 handler goes to the level 1 meta handler, where 1 > 1 is false, so that handler
    // answers; meta=2 is passed on once more to level 2.
    if (metaParam != null && Integer.parseInt(metaParam) > getMetaLevel()) {
      return getMetaHandler().handle(request, resp);
    }

    String requestContentType = request.getHeader("Content-Type");

    // With no Content-Type header the request type is not checked at all. Parameters are stripped
    // first, so "application/json; charset=utf-8" passes the JSON check.
    if (requestContentType != null) {
      if (isEncodingJSON() && !typeIsJson(requestContentType)) {
        throw new HttpException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
      }

      if (isEncodingBinary() && !typeIsBinary(requestContentType)) {
        throw new HttpException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
      }

      // In AUTO mode, any type other than the two supported ones is rejected.
      if (!typeIsJson(requestContentType)
          && !typeIsBinary(requestContentType)) {
        throw new HttpException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
      }
    }

    String acceptHeader[] = AcceptHeaderUtils.parseAcceptHeader(request);
    boolean acceptsJson = AcceptHeaderUtils.accepts(acceptHeader, "application",
        "json");
    boolean acceptsOctetStream = AcceptHeaderUtils.accepts(acceptHeader,
        "application", "octet-stream");
    boolean gzipOutput = HandlerUtils.useGzipForResponse(request);

    // AUTO needs the client to accept at least one of the two formats; JSON or BINARY needs that
    // format specifically.
    if (isEncodingAuto() && !acceptsOctetStream && !acceptsJson) {
      throw new HttpException(HttpServletResponse.SC_NOT_ACCEPTABLE);
    }

    if (isEncodingJSON() && !acceptsJson) {
      throw new HttpException(HttpServletResponse.SC_NOT_ACCEPTABLE);
    }

    if (isEncodingBinary() && !acceptsOctetStream) {
      throw new HttpException(HttpServletResponse.SC_NOT_ACCEPTABLE);
    }

    // Called outside the try, so the catch below only handles an InvalidRequestException raised by
    // the subclass's handle.
    final ProtoBufExchange protoExchange = createExchange(request, resp);
    final ListenableFuture<ProtoBufExchange> future;

    try {
      // An exchange that already holds an error, such as invalid JSON, skips the subclass and goes
      // straight to writing the response.
      if (protoExchange.hasErrorResponse()) {
        future = Futures.immediateFuture(protoExchange);
      } else {
        future = handle(request, resp, protoExchange);
      }

      // A ServiceException is converted into the exchange's error response and the future
      // completes normally; any other failure stays failed and no body is written by the
      // transform.
      ListenableFuture<ProtoBufExchange> responseFuture =
          Futures.<ProtoBufExchange>withFallback(future,
              new FutureFallback<ProtoBufExchange>() {
          @Override
          public ListenableFuture<ProtoBufExchange> create(Throwable t) {
            if (t instanceof ServiceException) {
              applyErrorCode(((ServiceException)t).getErrorCode(), protoExchange);
              return Futures.immediateFuture(protoExchange);
            } else {
              return Futures.<ProtoBufExchange>immediateFailedFuture(t);
            }
          }
        });
      ListenableFuture<HttpServletResponse> ret =
          Futures.transform(responseFuture,
              new AsyncFunction<ProtoBufExchange, HttpServletResponse>() {
          @Override
          public ListenableFuture<HttpServletResponse> apply(ProtoBufExchange exchange)
              throws IOException {
            byte[] responseBytes = null;
            // The status must be set before the body is written, because writing commits the
            // response.
            resp.setStatus(exchange.getStatus());
            OutputStream os = resp.getOutputStream();
            // A body is written only when there is a response protocol and the encoding is not
            // NONE; otherwise the stream is closed empty.
            if (hasResponseProtocol()
                && _service.getResponseEncoding() != Encoding.NONE) {

              if (GlobalConfig.getLogMessages()
                  && _service.getResponseDescriptor() != null
                  && exchange.getResponseMessage() != null) {
                HandlerUtils
                    .logMessage(_logger,
                        "response " + getLogDetails(exchange),
                        DescriptorUtils.format(exchange.getResponseMessage()));
              }

              // The header is set before any byte is written so that it goes out with the response
              // headers.
              if (gzipOutput) {
                resp.setHeader("Content-Encoding", "gzip");
                os = new GZIPOutputStream(os);
              }

              // JSON wins when the client accepts it and the encoding isn't BINARY. For example,
              // an AUTO service whose client accepts both JSON and octet-stream gets JSON.
              if (acceptsJson && !isEncodingBinary()) {
                resp.setContentType("application/json");
                String response = exchange.getResponseJSON();
                responseBytes = response.getBytes("UTF-8");
              } else {
                resp.setContentType("application/octet-stream");
                responseBytes = exchange.getResponseBytes();
              }
              os.write(responseBytes);
              // Closing is needed here: for gzip it writes the trailer, without which the body is
              // truncated.
              os.close();
            } else {
              // no response body to write
              os.close();
            }
            return Futures.immediateFuture(resp);
          }
        });

      // Registered on the final future, so an aborted connection affects the whole chain,
      // including the write step.
      HandlerUtils.addConnectionAbortListener(request, ret);

      return ret;
    } catch (InvalidRequestException ire) {
      // The exception's own bytes become the body, no status is set here, and the returned future
      // is failed as well.
      ServletOutputStream os = resp.getOutputStream();
      byte[] responseBytes = ire.toByteArray();

      if (GlobalConfig.getLogMessages()
          && _service.getResponseDescriptor() != null) {
        HandlerUtils
            .logMessage(_logger,
                "response " + getLogDetails(protoExchange),
                DescriptorUtils.format(_service.getResponseDescriptor(),
                    responseBytes));
      }

      os.write(responseBytes);

      os.close();
      return Futures.immediateFailedFuture(ire);
    }
  }

  /**
   * Produces, for example, "(id:42, service:/foo, ws:bar)" from the exchange id, service prefix
   * and workspace.
   */
  protected String getLogDetails(ProtoBufExchange exchange) {
    StringBuilder sb = new StringBuilder();
    sb.append("(id:");
    sb.append(exchange.getId());
    sb.append(", ");
    sb.append("service:");
    sb.append(_service.getPrefix());
    sb.append(", ");
    sb.append("ws:");
    sb.append(_service.getWorkspaceString());
    sb.append(")");
    return sb.toString();
  }

  /**
   * Copies the code, description and HTTP status of errorCode into an error report on the
   * exchange.
   */
  protected void applyErrorCode(ErrorCode errorCode,
                                ProtoBufExchange exchange) {
    exchange.setErrorResponse(
        ErrorReport.Response.newBuilder().
            setErrorCode(errorCode.getCode()).
            setError(errorCode.getDescription()).
            build(), errorCode.getHttpStatus());
  }

  /**
   * Builds DynamicMessages from the service's descriptor; ProtoBufMetaHandler overrides this with
   * a generated builder.
   */
  protected Message.Builder getRequestBuilder() {
    return DynamicMessage.newBuilder(_service.getRequestDescriptor());
  }

  /**
   * Null when the service has no response protocol, so callers must check hasResponseProtocol
   * first.
   */
  protected Message.Builder getResponseBuilder() {
    if (_service.hasResponseProtocol()) {
      return DynamicMessage.newBuilder(_service.getResponseDescriptor());
    } else {
      return null;
    }
  }

  protected boolean hasRequestProtocol() {
    return _service.hasRequestProtocol();
  }

  protected boolean hasResponseProtocol() {
    return _service.hasResponseProtocol();
  }

  /**
   * Null when the service has no request protocol.
   */
  public FileDescriptorSet getRequestProtocolDescriptor() {
    Protocol requestProtocol = _service.getRequestProtocol();
    if (null != requestProtocol) {
      return requestProtocol.getDescriptor();
    } else {
      return null;
    }
  }

  public FileDescriptorSet getResponseProtocolDescriptor() {
    Protocol responseProtocol = _service.getResponseProtocol();
    if (null != responseProtocol) {
      return responseProtocol.getDescriptor();
    } else {
      return null;
    }
  }

  /**
   * A null varargs array yields an empty set. Files are added in argument order, which matters
   * because Protocol.getFileDescriptorMap needs each dependency listed before the files that
   * import it.
   */
  protected FileDescriptorSet createFileDescriptorSet(
      Descriptors.FileDescriptor... deps
  ) {
    List<FileDescriptorProto> files = new ArrayList<FileDescriptorProto>();
    if (null != deps) {
      for (Descriptors.FileDescriptor dep : deps) {
        files.add(dep.toProto());
      }
    }
    return FileDescriptorSet.newBuilder()
        .addAllFile(files)
        .build();
  }

  /**
   * Subclasses return true to keep message content out of logs and error texts.
   */
  protected boolean isConfidential() {
    return false;
  }

  public static boolean typeIsJson(String type) {
    return "application/json".equals(getContentTypeFromHeader(type));
  }

  private static boolean typeIsBinary(String type) {
    return "application/octet-stream".equals(getContentTypeFromHeader(type));
  }

  /**
   * Drops any parameters after ';'; the comparisons in typeIsJson and typeIsBinary are then exact
   * and case-sensitive.
   */
  private static String getContentTypeFromHeader(String contentType) {

    // no header, no content type
    if (contentType == null) {
      return null;
    }

    // Example: "application/json; charset=utf-8" gives "application/json"; a value with no ';' is
    // returned whole.
    return contentType.split(";")[0];
  }

  private boolean requestIsJson(HttpServletRequest req) {
    String requestContentType = req.getHeader("Content-Type");
    return isEncodingJSON()
        || (isEncodingAuto() && typeIsJson(requestContentType));
  }

  /**
   * The three encoding checks all read the service's response encoding, which also decides how
   * request bodies are checked and parsed.
   */
  protected boolean isEncodingAuto() {
    return _service.getResponseEncoding() == Encoding.AUTO;
  }

  protected boolean isEncodingJSON() {
    return _service.getResponseEncoding() == Encoding.JSON;
  }

  protected boolean isEncodingBinary() {
    return _service.getResponseEncoding() == Encoding.BINARY;
  }
}
