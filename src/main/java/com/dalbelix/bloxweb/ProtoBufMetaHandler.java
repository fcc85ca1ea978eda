/*
 * Answers meta requests about another ProtoBufHandler by describing its request and response
 * protocols. It is created by the wrapped handler's getMetaHandler, shares that handler's service
 * configuration, and sits one meta level above it. When the request asks for the protocol, it
 * returns the message full names and serialized descriptor sets of whichever protocols the wrapped
 * handler has; otherwise it returns an empty ProtoBufMetaResponse.
 */
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.protobuf.ProtobufMeta;
import com.dalbelix.bloxweb.protobuf.ProtobufMeta.ProtoBufMetaRequest;
import com.dalbelix.bloxweb.protobuf.ProtobufMeta.ProtoBufMetaResponse;
import com.dalbelix.bloxweb.protobuf.ProtobufMeta.ProtoBufProtocolResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler that returns information about the request and response protocols
 * of the configured handler.
 */
public class ProtoBufMetaHandler extends ProtoBufHandler {

  /**
   * One more than the wrapped handler's level, so a "meta" parameter equal to this value stops
   * here instead of going further up.
   */
  private int _level;
  private ProtoBufHandler _handler;
  private String _requestName;
  private String _responseName;

  /**
   * Message names are resolved once here from the wrapped handler's builders; they stay null when
   * the matching protocol is absent.
   */
  public ProtoBufMetaHandler(ProtoBufHandler handler) {
    super();
    _handler = handler;
    _level = handler.getMetaLevel() + 1;
    // Shares the wrapped handler's service object instead of owning one, which is why stop must
    // not touch it.
    _service = handler.getServiceConfig();
    if (_handler.hasRequestProtocol()) {
      _requestName =
          _handler.getRequestBuilder().getDescriptorForType().getFullName();
    }
    if (_handler.hasResponseProtocol()) {
      _responseName =
          _handler.getResponseBuilder().getDescriptorForType().getFullName();
    }
  }

  @Override
  public void stop() {
    // don't do anything because handler and service are shared
  }

  /**
   * Forcing AUTO lets meta requests negotiate JSON or binary whatever encoding the wrapped service
   * uses.
   */
  @Override
  protected boolean isEncodingAuto() {
    return true;
  }

  @Override
  protected boolean isEncodingJSON() {
    return false;
  }

  @Override
  protected boolean isEncodingBinary() {
    return false;
  }

  /**
   * The meta request is always a ProtoBufMetaRequest, whether or not the wrapped handler has a
   * request protocol.
   */
  @Override
  protected boolean hasRequestProtocol() {
    return true;
  }

  @Override
  protected int getMetaLevel() {
    return _level;
  }

  @Override
  public ListenableFuture<ProtoBufExchange>
  handle(HttpServletRequest req, HttpServletResponse resp,
      ProtoBufExchange exchange) throws IOException,
      InvalidProtocolBufferException, InvalidRequestException {
    // The cast relies on getRequestBuilder returning a ProtoBufMetaRequest builder; an exchange
    // without a request gives null, which produces an empty response.
    ProtoBufMetaRequest request = exchange.hasRequest()
        ? (ProtoBufMetaRequest)exchange.getRequestMessage()
        : null;
    exchange.setResponseMessage(execute(request));
    return Futures.immediateFuture(exchange);
  }

  /**
   * Only the protocols the wrapped handler has are filled in. Each descriptor set is serialized to
   * a byte buffer and copied into a ByteString.
   */
  private ProtoBufMetaResponse execute(ProtoBufMetaRequest request)
      throws IOException,InvalidProtocolBufferException {
    if (null != request && request.hasProtocol()) {
      ProtoBufProtocolResponse.Builder protocol =
          ProtoBufProtocolResponse.newBuilder();
      if (_handler.hasRequestProtocol()) {
        protocol.setRequestMessageName(_requestName);
        FileDescriptorSet requestDesc =
            _handler.getRequestProtocolDescriptor();
        ByteArrayOutputStream request_data = new ByteArrayOutputStream();
        requestDesc.writeTo(request_data);
        protocol.setRequestDescriptor(
            ByteString.copyFrom(request_data.toByteArray()));
      }
      if (_handler.hasResponseProtocol()) {
        protocol.setResponseMessageName(_responseName);
        FileDescriptorSet responseDesc =
            _handler.getResponseProtocolDescriptor();
        ByteArrayOutputStream response_data = new ByteArrayOutputStream();
        responseDesc.writeTo(response_data);
        protocol.setResponseDescriptor(
            ByteString.copyFrom(response_data.toByteArray()));
      }
      return getResponseBuilder()
          .setProtocol(protocol)
          .build();
    } else {
      // The response carries no protocol field when there is no request or when the request does
      // not ask for the protocol.
      return getResponseBuilder()
          .build();
    }
  }

  @Override
  protected ProtoBufMetaRequest.Builder getRequestBuilder() {
    return ProtoBufMetaRequest.newBuilder();
  }

  @Override
  protected ProtoBufMetaResponse.Builder getResponseBuilder() {
    return ProtoBufMetaResponse.newBuilder();
  }

  /**
   * The meta handler's own protocol is the single ProtobufMeta file, used for both request and
   * response.
   */
  @Override
  public FileDescriptorSet getRequestProtocolDescriptor() {
    return createFileDescriptorSet(ProtobufMeta.getDescriptor());
  }

  @Override
  public FileDescriptorSet getResponseProtocolDescriptor() {
    return createFileDescriptorSet(ProtobufMeta.getDescriptor());
  }

  /**
   * Used as the log text for confidential requests in createExchange.
   */
  @Override
  public void description(StringBuilder buf) {
    buf.append("<li>ProtoBufMetaHandler</li>");
  }
}
