/*
 * Profiler that measures nothing: start returns the same object, each stop returns 0 seconds
 * without logging, and each profile returns the given future unchanged. Callers can keep their
 * profiling calls in place without timing or logging anything.
 */
package com.dalbelix.bloxweb.util;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.common.logging.Logger;

import java.util.concurrent.CompletableFuture;

public class NopProfiler implements Profiler {

	/**
	 * The class holds no state, so one shared instance can serve every caller.
	 */
	public static Profiler instance = new NopProfiler();
	
	@Override
	public Profiler start() {
		return this;
	}

	@Override
	public double stop() {
		return 0;
	}

	@Override
	public double stop(String label) {
		return 0;
	}

	@Override
	public <A> ListenableFuture<A> profile(ListenableFuture<A> f, String label) {
		return f;
	}

	@Override
	public <A> CompletableFuture<A> profile(CompletableFuture<A> f, String label) {
		return f;
	}

	@Override
	public double stop(Logger logger, String label) {
		return 0;
	}

	@Override
	public <A> ListenableFuture<A> profile(ListenableFuture<A> f, Logger logger, String label) {
		return f;
	}

	@Override
	public <A> CompletableFuture<A> profile(CompletableFuture<A> f, Logger logger, String label) {
		return f;
	}
}
