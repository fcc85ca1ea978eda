/*
 * Maps a success value to a future, or a failure to one.
 */
package com.dalbelix.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

public interface FutureTransform<A,B> {
	abstract ListenableFuture<B> transform(A a);

	abstract ListenableFuture<B> create(Throwable throwable);
}
