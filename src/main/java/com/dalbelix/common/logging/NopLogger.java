/*
 * Implements every Logger call with an empty body, so messages, throwables, levels and level
 * changes passed in are all ignored. The private constructor leaves the shared INSTANCE as the way
 * to obtain one.
 */
package com.dalbelix.common.logging;

import org.apache.log4j.Level;

/**
 * A Logger that drops everything, for calls whose log output is not wanted.
 */
public final class NopLogger implements Logger
{
  /**
   * It holds no state, so one shared object serves every caller.
   */
  public static final NopLogger INSTANCE = new NopLogger();

  private NopLogger()
  {
  }

  @Override
  public void debug(Object message)
  {
  }

  @Override
  public void info(Object message)
  {
  }

  @Override
  public void warn(Object message)
  {
  }

  @Override
  public void warn(Object message, Throwable t)
  {
  }

  @Override
  public void error(Object message)
  {
  }

  @Override
  public void error(Object message, Throwable t)
  {
  }

  @Override
  public void alert(Object message)
  {
  }

  @Override
  public void log(Level level, String message)
  {
  }

  @Override
  public void setLevel(String level)
  {
  }
}
