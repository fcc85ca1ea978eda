/*
 * Wraps another service handler and delegates its lifecycle, description and request handling to
 * it. HTTP handling first runs validate, which goes through getWebSocketHandler. That call only
 * succeeds when the wrapped handler is also a WebSocketHandler; otherwise it raises a 406 Not
 * Acceptable HttpException. init records the ServiceConfig for subclasses and does not pass it to
 * the wrapped handler.
 */
package com.dalbelix.bloxweb.handler;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.Handler;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.websocket.WebSocket;

/**
 * Abstract base class for services handlers.
 */

public abstract class HandlerWrapper
    implements Handler, WebSocketHandler
{
  protected final ServiceHandler _handler;
  protected ServiceConfig _serviceConfig;

  public HandlerWrapper(ServiceHandler handler)
  {
    _handler = handler;
  }

  @Override
  public void init(Section config, ServiceConfig serviceConfig)
  {
    _serviceConfig = serviceConfig;
  }

  @Override
  public void stop()
  {
    _handler.stop();
  }

  @Override
  public void description(StringBuilder b)
  {
    // Nests the wrapped handler's description in its own inner list inside this list item, so the
    // output stays one balanced li element.
    b.append("<li>wrapped service: ");
    {
      b.append("  <ul>");
      _handler.description(b);
      b.append("  </ul>");
    }
    b.append("</li>");
  }

  public ListenableFuture<HttpServletResponse> handle(
      HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException {
    // Validation runs before delegation, so a non-WebSocket wrapped handler is turned away with
    // 406 before any handling starts.
    validate(req, resp);
    return ((Handler) _handler).handle(req, resp);
  }

  @Override
  public void validate(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException
  {
    getWebSocketHandler().validate(req, resp);
  }

  @Override
  public Optional<? extends WebSocket> establishWebSocketConnection
      (HttpServletRequest req, String subprotocol)
      throws IOException
  {
    return getWebSocketHandler().establishWebSocketConnection
        (req, subprotocol);
  }

  protected WebSocketHandler getWebSocketHandler()
      throws IOException
  {
    // Requests that need WebSocket behaviour get 406 Not Acceptable when the wrapped handler only
    // answers plain HTTP.
    if(_handler instanceof WebSocketHandler)
      return (WebSocketHandler) _handler;
    else
      throw new HttpException
          (HttpServletResponse.SC_NOT_ACCEPTABLE);
  }
}
