package com.dalbelix.bloxweb.util;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.concurrent.MoreFutures;

import java.util.concurrent.CompletableFuture;

/**
 * Holds one start/stop interval at a time. Each start overwrites the previous timing.
 */
public class TimingProfiler implements Profiler, Timing
{
  private long _startTime;
  private long _endTime;
  private final Logger _logger;

  /**
  * Creates a new instance of TimingProfiler.
  *
  */
  public TimingProfiler() {
    this(null);
  }

  /**
  * Creates a new instance of TimingProfiler with a logger.
  *
  * If logger is not null, then the log.info() method of 'logger' will
  * be called with the profiling information whenever <code>stop(String)</code>
  * is called.
  *
  * @param logger  A Logger instance.
  */
  public TimingProfiler(Logger logger) {
    _logger = logger;
  }


  /**
   * Starts the profiler.
   *
   * @return the TimingProfiler
   */
  public Profiler start()
  {
    _startTime = System.currentTimeMillis();
    // Until stop is called, getDurationMillis returns a negative value, because the end time is
    // reset to 0.
    _endTime = 0L;
    return this;
  }

  /**
   * Stops the profiler.
   *
   * @return the duration (in seconds) of the profiler run.
   */
  public double stop()
  {
    _endTime = System.currentTimeMillis();
    return getDurationSeconds();
  }

  /**
   * Stops the profiler and notifies a given Logger of the elapsed time
   * (in seconds).
   *
   * @param logger  A Logger instance.
   * @param message A preamble for the log message.
   */
  public double stop(Logger logger, String message){
    double duration = stop();
    if (logger != null) {
      // The message and duration are joined by a space. For example, "Read file from input stream
      // in " with 1500 ms logs "Read file from input stream in  1.5 seconds", with two spaces.
      logger.info(message + " " + duration + " seconds");
    }
    return duration;
  }

  /**
   * Stops the profiler and notifies the Logger associated with this
   * instance of the elapsed time (in seconds).
   *
   * @param message A preamble for the log message.
   */
  public double stop(String message) {
    return stop(_logger, message);
  }

  /**
   * Profiles a ListenableFuture by logging the elapsed time (in milliseconds)
   * when the future completes.
   *
   * Delegates to {@code com.dalbelix.concurrent.MoreFutures#logMilliSecondsFromNow}.
   */
  public <A> ListenableFuture<A> profile(ListenableFuture<A> future, Logger logger, String message){
    // With no logger the future comes back unchanged and unwrapped.
    if (logger == null){
      return future;
    }

    return MoreFutures.logMilliSecondsFromNow(future, logger, message);
  }

  /**
   * Profiles a ListenableFuture by logging the elapsed time (in milliseconds)
   * to this instance's Logger when the future completes.
   */
  public <A> ListenableFuture<A> profile(ListenableFuture<A> future, String message){
    return profile(future, _logger, message);
  }

  /**
   * @see Timing#getDurationMillis
   */
  @SuppressWarnings("synthetic-access")
  public long getDurationMillis()
  {
    return _endTime - _startTime;
  }

  /**
   * @see Timing#getDurationSeconds
   */
  @SuppressWarnings("synthetic-access")
  public double getDurationSeconds()
  {
    // For example, 1500 ms gives 1.5.
    return getDurationMillis()/1000.0;
  }

  public <A> CompletableFuture<A> profile(CompletableFuture<A> future, Logger log, String message) {
    if (log == null) return future;
    // Elapsed time counts from this call, not from when the work started.
    final long timeBefore = System.currentTimeMillis();
    // The returned future completes with the same result or exception only after the log line is
    // written. The action runs asynchronously, on the default async executor.
    return future.whenCompleteAsync((r, e) -> {
        final long timeAfter = System.currentTimeMillis();
        long elapsed = timeAfter - timeBefore;
        log.info(message + " " + elapsed + " ms");
      });
  }

  public <A> CompletableFuture<A> profile(CompletableFuture<A> future, String message) {
    return profile(future, _logger, message);
  }
}
