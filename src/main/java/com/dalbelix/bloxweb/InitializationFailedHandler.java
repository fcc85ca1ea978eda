package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * If an exception is thrown by an initialization method, this
 * handler is temporarily installed for that section.
 *
 */
public class InitializationFailedHandler implements Handler
{
  protected final String _message;
  protected final String _contentType;
  protected ServiceConfig _config;

  /**
   * Creates a handler which will send a response with the specified
   * message and HTTP status code 500.
   *
   * @param message the multiline message to include in the description and the
   * response content
   */
  public InitializationFailedHandler(String message)
  {
    _message = message;
    _contentType = "text/plain";
  }

  /**
   * Creates a handler which will send a response with the specified message,
   * content type, and HTTP status code 500.
   *
   * @param message the message to include in the description and the response
   * content
   * @param contentType content type for the message
   */
  public InitializationFailedHandler(String message,
      String contentType)
  {
    _message = message;
    _contentType = contentType;
  }

  public ListenableFuture<HttpServletResponse> handle(
    HttpServletRequest  request,
    HttpServletResponse response)
    throws ServletException, IOException
  {
    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

    HandlerUtils.writeMessage(response, _message, _contentType);

    return Futures.immediateFuture(response);
  }

  public void description(StringBuilder sb)
  {
    sb.append("<li>InitializationFailedHandler replacing ")
      .append(_config.getHandlerId())
      .append(" for service ")
      .append(_config.getServiceDescriptionString())
      .append("</li><li>Error message:<br/><pre>")
      .append(_message)
      .append("</pre></li>");
  }

  public void init(Section initSection, ServiceConfig config)
  {
    _config = config;
  }

  public void stop() {}
}
