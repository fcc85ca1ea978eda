package com.dalbelix.bloxweb.util;

/**
 * Provides time statistics for code.
 */
public interface Timing
{
  /**
   * Return the measured duration in milliseconds.
   *
   * @return long duration
   */
  long getDurationMillis();

  /**
   * Return the measured duration in seconds.
   *
   * @return double duration
   */
  double getDurationSeconds();
}
