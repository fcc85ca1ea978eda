package com.dalbelix.bloxweb.handler;

import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;

/**
 * ServiceHandler is the interface for an object which will react to an http request, and return an http response.
 * It is the parent interface for {@link Handler} and {@link WebSocketHandler}
 */

public interface ServiceHandler
{
  /**
   * Called by the server upon service initialization
   */
  void init(Section config, ServiceConfig serviceConfig);

  /**
   * Called by the server upon service teardown
   */
  void stop();

  /**
   * Appends the service description into the given string builder.
   */
  void description(StringBuilder b);
}
