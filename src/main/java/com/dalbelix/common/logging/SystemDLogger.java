package com.dalbelix.common.logging;

import org.apache.log4j.Level;

/**
 * A Logger that writes through log4j. The appender and its layout (timestamps, or the shorter
 * systemd form) are set up once on the root logger, see bloxweb.LogUtils.setUpRootLogger.
 */
public class SystemDLogger implements Logger
{
  /**
   * The systemd "alert" priority, between log4j's ERROR and FATAL. Syslog value 1.
   */
  public static final Level ALERT = new AlertLevel();

  private static final class AlertLevel extends Level
  {
    private static final long serialVersionUID = 1L;

    AlertLevel()
    {
      super((Level.ERROR_INT + Level.FATAL_INT) / 2, "ALERT", 1);
    }
  }

  private final org.apache.log4j.Logger _logger;

  private SystemDLogger(org.apache.log4j.Logger logger)
  {
    _logger = logger;
  }

  public static SystemDLogger getLogger(String name)
  {
    return new SystemDLogger(org.apache.log4j.Logger.getLogger(name));
  }

  @Override
  public void debug(Object message)
  {
    _logger.debug(message);
  }

  @Override
  public void info(Object message)
  {
    _logger.info(message);
  }

  @Override
  public void warn(Object message)
  {
    _logger.warn(message);
  }

  @Override
  public void warn(Object message, Throwable t)
  {
    _logger.warn(message, t);
  }

  @Override
  public void error(Object message)
  {
    _logger.error(message);
  }

  @Override
  public void error(Object message, Throwable t)
  {
    _logger.error(message, t);
  }

  @Override
  public void alert(Object message)
  {
    _logger.log(ALERT, message);
  }

  @Override
  public void log(Level level, String message)
  {
    _logger.log(level, message);
  }

  @Override
  public void setLevel(String level)
  {
    _logger.setLevel(Level.toLevel(level));
  }
}
