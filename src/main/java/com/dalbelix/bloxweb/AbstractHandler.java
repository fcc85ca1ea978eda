package com.dalbelix.bloxweb;

import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

/**
 * Base class for implementing a handler. See {@link Handler}
 * for more details.
 * 
 */
public abstract class AbstractHandler implements Handler
{
  /**
   * Set by init; stays null until init has run, so getWorkspaceRequired and subclasses must not
   * use it earlier.
   */
  protected ServiceConfig _service;
  protected Logger        _logger;

  protected AbstractHandler(String logger)
  {
    // Looked up once per instance under the name the subclass passes in.
    _logger = SystemDLogger.getLogger(logger);
  }

  @Override
  public void init(Section config, ServiceConfig service)
  {
    // to be optionally overridden
    _service = service;
  }

  public ServiceConfig getServiceConfig()
  {
    return _service;
  }

  /**
   * Get the workspace for the service if present, throw an exception
   * otherwise.
   * 
   * @throws RuntimeException if the service is not hosted by a workspace.
   */
  public Workspace getWorkspaceRequired()
  {
    if (!_service.hasWorkspace())
      throw new RuntimeException(getClass()
        + " requires a service hosted by a workspace");
    return _service.getWorkspace().get();
  }

  @Override
  public void stop()
  {
    // The default only warns; handlers that hold resources override stop to release them.
    _logger.warn("This handler does not implement Handler.stop(), "
      + "which should be used to release resources: " + getClass().getName());
  }
}
