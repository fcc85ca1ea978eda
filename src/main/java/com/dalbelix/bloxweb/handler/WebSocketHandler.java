package com.dalbelix.bloxweb.handler;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.WebSocket;

/**
 * WebSocketHandler is the interface for an object which will create a {@link WebSocket} to react to an http request.
 * WebSocket will then handle the request, and optionally return a http response.
 */

public interface WebSocketHandler extends ServiceHandler {

  /**
   * Validates the given http request for proper request format.
   *
   * @param req the <code>HttpServletRequest</code> being matched
   */
  void validate(HttpServletRequest req, HttpServletResponse resp) throws
      IOException, ServletException;

  /**
   * Opens the socket for the request and the requested subprotocol. The result is an Optional, so
   * callers must handle an empty value.
   */
  Optional<? extends WebSocket> establishWebSocketConnection
      (HttpServletRequest req, String subprotocol) throws IOException;
}
