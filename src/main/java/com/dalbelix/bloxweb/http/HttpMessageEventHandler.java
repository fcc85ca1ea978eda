package com.dalbelix.bloxweb.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.jetty.http.HttpMethods;
import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.io.Buffer;

public class HttpMessageEventHandler extends HttpParser.EventHandler {
  private final HttpMessage.Builder _builder;
  private final ByteArrayOutputStream _content = new ByteArrayOutputStream();
  
  public HttpMessageEventHandler(HttpMessage.Builder builder) {
    _builder = builder;
  }

  /**
   * Handles the bytes for the content.
   */
  @Override
  public void content(Buffer ref) throws IOException {
    // Each call appends to the content received so far and sets the whole on the builder.
    _content.write(ref.asArray());
    _builder.setContent(_content.toByteArray());
  }

  /**
   * Gets each header field.
   */
  @Override
  public void parsedHeader(Buffer name, Buffer value) throws IOException {
    // A repeated header name keeps only its last value.
    _builder.addHeader(name.toString(), value.toString());
  }

  /**
   * Start request.
   */
  @Override
  public void startRequest(Buffer method, Buffer url, Buffer version)
      throws IOException {
    // Only known methods are recorded. For any other method nothing is set, so the built message
    // counts as a response.
    if (HttpMethods.CACHE.get(method.toString()) != null) {
      _builder.setMethod(method.toString());
      _builder.setVersion(version.toString());
      _builder.setURL(url.toString());
    }

  }

  /**
   * Start response.
   */
  @Override
  public void startResponse(Buffer version, int status, Buffer reason)
      throws IOException {
    _builder.setVersion(version.toString());
    _builder.setStatus(status);
    _builder.setReason(reason.toString());
  }
}
