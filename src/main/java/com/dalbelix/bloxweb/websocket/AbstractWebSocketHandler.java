/*
 * Base for handlers that serve only WebSocket connections: it keeps the name-based setup of
 * AbstractHandler and accepts every request in validate. Plain HTTP handling is refused.
 */
package com.dalbelix.bloxweb.websocket;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.AbstractHandler;
import com.dalbelix.bloxweb.handler.WebSocketHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;

public abstract class AbstractWebSocketHandler extends AbstractHandler
                                            implements WebSocketHandler
{
  public AbstractWebSocketHandler(String name)
  {
    super(name);
  }

  public void validate(HttpServletRequest req, HttpServletResponse res)
                      throws IOException, ServletException
  {
  }

  public ListenableFuture<HttpServletResponse> handle(HttpServletRequest req,
                                                      HttpServletResponse res)
                                               throws ServletException, IOException
  {
    // A plain HTTP request to a WebSocket-only handler fails with status 406 (not acceptable)
    // instead of producing a response.
    throw new HttpException(HttpServletResponse.SC_NOT_ACCEPTABLE);
  }
}
