package com.dalbelix.bloxweb.util;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.common.logging.Logger;

import java.util.concurrent.CompletableFuture;

/**
 * Times work from start() until a stop call, or until a profiled future completes. Times are in
 * seconds.
 */
public interface Profiler {

	public Profiler start();

	public double stop();
	
	/**
	 * Like stop(String), but with the logger given explicitly.
	 */
	public double stop(Logger logger, String format);

	/**
	 * Stops the profiler and prints the given format.
	 * 
	 * @param format Format with one %f argument that represents the time 
	 * elapsed in seconds.
	 * @return time in seconds
	 */
	public double stop(String format);
	
	/**
	 * Like profile(future, format), but with the logger given explicitly. Per the documented
	 * contract, it must not block and must yield the same result as the given future.
	 */
	public <A> ListenableFuture<A> profile(ListenableFuture<A> future, Logger logger, String format);

	/**
	 * Stops the profiler and prints the given format when a future has been fulfilled. This method is
	 * not blocking the computation, or threads, upon the result.
	 * 
	 * @param future To be profiled
	 * @param format Format with one %f argument that represents the time
	 * elapsed in seconds.
	 * @return The future with the result of the provided one.
	 */
	public <A> ListenableFuture<A> profile(ListenableFuture<A> future, String format);

	public <A> CompletableFuture<A> profile(CompletableFuture<A> future, Logger logger, String format);

	/**
	 * Stops the profiler and prints the given format when a future has been fulfilled. This method is
	 * not blocking the computation, or threads, upon the result.
	 *
	 * @param future To be profiled
	 * @param format Format with one %f argument that represents the time
	 * elapsed in seconds.
	 * @return The future with the result of the provided one.
	 */
	public <A> CompletableFuture<A> profile(CompletableFuture<A> future, String format);

}
