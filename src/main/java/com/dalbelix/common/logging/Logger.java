package com.dalbelix.common.logging;

import org.apache.log4j.Level;

/**
 * The logging interface of the services. Levels follow the systemd priorities that the services
 * use: debug, info, warning, error and alert.
 */
public interface Logger
{
  void debug(Object message);

  void info(Object message);

  void warn(Object message);

  void warn(Object message, Throwable t);

  void error(Object message);

  void error(Object message, Throwable t);

  /**
   * For conditions that need attention from an operator, above error.
   */
  void alert(Object message);

  /**
   * Logs at the given log4j level; used where the level is chosen by the caller.
   */
  void log(Level level, String message);

  /**
   * Takes a log4j level name such as "DEBUG"; an unknown name sets DEBUG.
   */
  void setLevel(String level);
}
