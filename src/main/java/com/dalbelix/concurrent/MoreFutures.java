/*
 * Static helpers for Guava ListenableFuture: bridging to and from Java CompletableFuture,
 * attaching side effects such as logging, timing, closing and collecting, and recovering from
 * failure. Many helpers build on transform with a FutureTransform, which chains a success step and
 * a failure step through Futures.withFallback. compose layers a callback on that, and the logging,
 * profiling and transfer helpers layer on compose.
 */
package com.dalbelix.concurrent;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.util.FinallyFutureCallback;
import com.dalbelix.bloxweb.util.Profiler;
import com.dalbelix.common.logging.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class MoreFutures {

    /**
     * Returns a Guava future that follows the given CompletableFuture; cancelling the returned
     * future reaches link's failure callback and completes the CompletableFuture exceptionally.
     */
    public static <T> SettableFuture<T> wrap(final CompletableFuture<T> future) {

        SettableFuture<T > result = SettableFuture.create();
        link(result, future);

        return result;
    }

    /**
     * Returns a CompletableFuture that follows the Guava future; cancelling it cancels the Guava
     * future with interruption, since link checks isCancelled.
     */
    public static <T> CompletableFuture<T> wrap(final ListenableFuture<T> future) {
        CompletableFuture<T > result = new CompletableFuture<>();
        link(future, result);

        return result;
    }

    /**
     * Binds the two futures both ways, so whichever finishes first completes the other. The isDone
     * checks stop the echo: when the Guava future succeeds, java completes, and its whenComplete
     * then finds future already done and does nothing.
     */
    public static <T> void link(final ListenableFuture<T> future, final CompletableFuture<T> java) {
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onFailure(Throwable e) {
                if (!java.isDone())
                    java.completeExceptionally(e);
            }

            @Override
            public void onSuccess(T o) {
                if (!java.isDone())
                    java.complete(o);
            }
        });

        // When java is completed directly, a Guava future that is a SettableFuture receives the
        // value or exception; any other kind is cancelled only when java was cancelled, and
        // otherwise left running.
        java.whenComplete((o, e) -> {
            if (!future.isDone()) {
                if (java.isCancelled())
                    future.cancel(true);
                else if (future instanceof SettableFuture) {
                    SettableFuture<T> settable = (SettableFuture<T>)future;

                    if (e == null)
                        settable.set(o);
                    else
                        settable.setException(e);
                }
            }
        });
    }

	/**
	 * Appends each successful value to list before passing it on unchanged; a failed future adds
	 * nothing. The add runs on the thread that runs the transform.
	 */
	public static <A> ListenableFuture<A> add(final List<A> list, ListenableFuture<A> future) {
		return Futures.transform(future, new Function<A, A>() {
			@Override
			public A apply(A a) {
				list.add(a);
				return a;
			}
		});
	}

	/**
	 * Flattens the nested iterables into one lazy view via Iterables.concat; inner iterables are
	 * read only when the result is iterated.
	 */
	public static <A> ListenableFuture<Iterable<A>> concat(ListenableFuture<? extends Iterable<? extends Iterable<A>>> future) {
		return Futures.transform(future, new Function<Iterable<? extends Iterable<A>>,Iterable<A>>() {
			@Override
			public Iterable<A> apply(Iterable<? extends Iterable<A>> iterables) {
				return Iterables.concat(iterables);
			}
		});
	}

	/**
	 * Closes close after future succeeds, then yields its value. An IOException fails the result
	 * unless ignore is true; a failed input future skips the close, since transform never calls
	 * apply.
	 */
	public static <A> ListenableFuture<A> close(final Closeable close, final boolean ignore, ListenableFuture<A> future) {
		return Futures.transform(future, new AsyncFunction<A, A>() {
			@Override
			public ListenableFuture<A> apply(A a) {
				try {
					close.close();
				} catch (IOException ex) {
					if (!ignore)
						return Futures.immediateFailedFuture(ex);
				}
				return Futures.immediateFuture(a);
			}
		});
	}

	/**
	 * withFallback wraps the already transformed future, so create sees both failures of the input
	 * and failures raised or returned by transform.transform.
	 */
	public static <A,B> ListenableFuture<B> transform(ListenableFuture<? extends A> future,
														final FutureTransform<A,B> transform) {
		return Futures.withFallback(Futures.transform(future, new AsyncFunction<A,B>() {
			@Override
			public ListenableFuture<B> apply(A a) {
				return transform.transform(a);
			}
		}), new FutureFallback<B>() {
			@Override
			public ListenableFuture<B> create(Throwable throwable) {
				return transform.create(throwable);
			}
		});
	}

	/**
	 * Maps the value with function, then reports the mapped outcome to callback through compose.
	 */
	public static <A,B> ListenableFuture<B> transform(ListenableFuture<? extends A> future,
															Function<A, B> function,
															FutureCallback<B> callback) {
		return compose(Futures.transform(future, function), callback);
	}

	/**
	 * Yields future's value, or right if future fails.
	 */
	public static <A> ListenableFuture<A> choice(ListenableFuture<A> future, final ListenableFuture<A> right) {
		return transform(future, new FutureTransform<A,A>() {
			public ListenableFuture<A> create(Throwable throwable) {
				return right;
			}

			public ListenableFuture<A> transform(A a) {
				return Futures.immediateFuture(a);
			}
		});
	}

	/**
	 * Runs callback, then replays the original outcome. Because transform's fallback also covers
	 * the success step, an exception thrown by callback.onSuccess reaches callback.onFailure as
	 * well, and the result fails with it.
	 */
	public static <A> ListenableFuture<A> compose(ListenableFuture<A> future, final FutureCallback<A> callback) {
		return transform(future, new FutureTransform<A,A>() {
			@Override
			public ListenableFuture<A> create(Throwable throwable) {
				callback.onFailure(throwable);
				return Futures.immediateFailedFuture(throwable);
			}

			@Override
			public ListenableFuture<A> transform(A a) {
				callback.onSuccess(a);
				return Futures.immediateFuture(a);
			}
		});
	}

	/**
	 * Runs runnable once the future finishes, success or failure.
	 */
	public static <A> ListenableFuture<A> compose(ListenableFuture<A> future, final Runnable runnable) {
		return compose(future, new FutureCallback<A>() {
			@Override
			public void onSuccess(A a) {
				runnable.run();
			}

			@Override
			public void onFailure(Throwable throwable) {
				runnable.run();
			}
		});
	}

	/**
	 * Copies the outcome into other while still returning it.
	 */
	public static <A> ListenableFuture<A> transfer(ListenableFuture<A> future, final SettableFuture<A> other) {
		return compose(future, new FutureCallback<A>() {
			@Override
			public void onSuccess(A a) {
				other.set(a);
			}

			@Override
			public void onFailure(Throwable throwable) {
				other.setException(throwable);
			}
		});
	}

	/**
	 * Cancels {@code to} once {@code future} terminates: without interruption on success,
	 * with interruption on failure.
	 *
	 * @param future the future whose termination is propagated
	 * @param to the future to cancel
	 */
	public static void propagateTermination(ListenableFuture<?> future, final ListenableFuture<?> to) {
		Futures.addCallback(future, new FutureCallback<Object>() {
			@Override
			public void onSuccess(Object o) {
				to.cancel(false);
			}

			@Override
			public void onFailure(Throwable throwable) {
				to.cancel(true);
			}
		});
	}

	/**
	 * Stores the response message on the exchange and yields the exchange; on failure the exchange
	 * is left untouched and the failure passes through.
	 */
	public static ListenableFuture<ProtoBufExchange> transferResponse(ListenableFuture<? extends Message> future,
															final ProtoBufExchange exchange) {
		return Futures.transform(future, new AsyncFunction<Message, ProtoBufExchange>() {
			@Override
			public ListenableFuture<ProtoBufExchange> apply(Message message) throws Exception {
				exchange.setResponseMessage(message);

				return Futures.immediateFuture(exchange);
			}
		});
	}

	/**
	 * The clock starts when this method is called, not when the work began. Example: 1500 ms
	 * elapsed logs the prefix followed by 1.5 seconds.
	 */
	public static <A> ListenableFuture<A> logSecondsFromNow(ListenableFuture<A> future, final Logger logger, final String prefix) {
		final long startTime = System.currentTimeMillis();
		return compose(future, new FinallyFutureCallback<A>() {
			@Override
			public void onResult() {
				final float seconds = (System.currentTimeMillis() - startTime) / 1000.0f;
				logger.info(prefix + " " + seconds + " seconds");
			}
		});
	}

	public static <A> ListenableFuture<A> logMilliSecondsFromNow(ListenableFuture<A> future, final Logger logger, final String prefix) {
		final long startTime = System.currentTimeMillis();
		return compose(future, new FinallyFutureCallback<A>() {
			public void onResult() {
                final long millis = System.currentTimeMillis() - startTime;
                logger.info(prefix + " " + millis + " ms");
			}
		});
	}

	/**
	 * Logs failures with msg; successes pass through, and the failure still propagates to the
	 * result.
	 */
	public static <A> ListenableFuture<A> logError(ListenableFuture<A> future, final Logger logger, final String msg) {
		return compose(future, new FutureCallback<A>() {
			@Override
			public void onSuccess(A aVoid) {
			}

			@Override
			public void onFailure(Throwable throwable) {
				logger.error(msg, throwable);
			}
		});
	}

	/**
	 * profiler.start runs now and profiler.stop when future finishes either way, so the measured
	 * span begins at this call.
	 */
	public static <A> ListenableFuture<A> profile(ListenableFuture<A> future, final Profiler profiler) {
		profiler.start();
		return compose(future, new Runnable() {
			@Override
			public void run() {
				profiler.stop();
			}
		});
	}

	/**
	 * Same as the other profile, but the stop call also receives logger and prefix.
	 */
	public static <A> ListenableFuture<A> profile(ListenableFuture<A> future, final Profiler profiler, final Logger logger, final String prefix) {
		profiler.start();
		return compose(future, new Runnable() {
			@Override
			public void run() {
				profiler.stop(logger, prefix);
			}
		});
	}

	/**
	 * Blocks until every future has finished. successfulAsList turns failed or cancelled inputs
	 * into null entries instead of failing, so input failures do not throw here; any
	 * ExecutionException is rethrown unchecked.
	 */
	public static void wait(Iterable<? extends ListenableFuture<?>> iterable) throws InterruptedException {
		try {
			Futures.successfulAsList(iterable).get();
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}
}
