/*
 * Passes each request to the service's servlet handler and returns that handler's future
 * unchanged; it keeps no state and has nothing to configure.
 */
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands every request straight to the service's handler, without queueing: the executor for
 * services that name no admission queue.
 */
public class DirectHandlerExecutor implements HandlerExecutor
{
  /**
   * Holds no state, so one shared instance serves every service.
   */
  public static final DirectHandlerExecutor _instance = new DirectHandlerExecutor();

  @Override
  public ListenableFuture<HttpServletResponse> handle(ServiceConfig config,
      HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    // Exceptions thrown by the handler propagate to the caller.
    return config.getHandlerAsServletHandler().handle(request, response);
  }

  @Override
  public String getDescriptiveString()
  {
    return "direct";
  }

  @Override
  public void init(String uri, ConfigMap handlerConfig)
  {
  }
}
