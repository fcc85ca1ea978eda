/*
 * Builds ConnectBlox executors by wrapping a base executor, which sends a request over a shared
 * session, in decorators that edit the request builder before sending and inspect the response
 * after it arrives. DelegatingConnectBloxExecutor supplies the before/after hooks that each
 * decorator overrides; hooks of outer wrappers run before inner ones on the way in and after them
 * on the way out. A separate backoff executor retries connection-level failures with capped
 * doubling sleeps. The factory methods read GlobalConfig to choose which decorators to stack.
 */
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.TextFormat;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ConnectBlox.Request;
import com.dalbelix.connect.ConnectBlox.Response;
import com.dalbelix.connect.MyConnectBloxSession;
import com.dalbelix.connect.MyProtoBufSession;
import com.dalbelix.connect.MyProtoBufSession.ErrorSort;

import java.util.Optional;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class ConnectBloxExecutors {

    /**
     * Wrapping order matters: abortOnCancel ends up outermost, and on a response the database-log
     * hook runs before the exception-logging hook because inner after hooks fire first.
     */
    public static ConnectBloxExecutor createDefaultNoExceptions(Logger logger) {
	ConnectBloxExecutor executor = execute();
	String logLevel = GlobalConfig.getDatabaseLogLevel();
	if (logLevel != null) {
	    executor = logDatabaseLog(executor, logLevel, logger);
	}
	if (GlobalConfig.getLogExceptionDetails()) {
	    executor = logExceptions(executor, logger);
	}
	if (GlobalConfig.getTcpAbortOnDisconnect()) {
	    executor = abortOnCancel(executor);
	}
	return executor;
    }
    /**
     * throwExceptions is added last, so an exception response has already been logged by the inner
     * wrappers before it becomes a failed future.
     */
    public static ConnectBloxExecutor createDefault(Logger logger)
    {
	return throwExceptions(createDefaultNoExceptions(logger));
    }

    /**
     * Any exception from opening the session or building the request comes back as a failed future
     * instead of being thrown to the caller.
     */
    public static ConnectBloxExecutor execute() {
	return new ConnectBloxExecutor() {
	    @Override
	    public ListenableFuture<ConnectBlox.Response> execute(ConnectBlox.Request.Builder request) {
		try {
		    MyConnectBloxSession session = ConnectBloxUtils.getConnectBloxSession();
		    return session.call(request.build());
		} catch (Exception e) {
		    return Futures.immediateFailedFuture(e);
		}
	    }
	};
    }

    /**
     * Delays are in seconds. Only exceptions thrown synchronously while getting the session or
     * starting the call are retried; a future that later fails is returned as is, apart from
     * closing the session.
     */
    public static ConnectBloxExecutor backoff(final int initialDelay, final int maxDelay, final Optional<Integer> maxRetries, final Optional<Logger> logger) {
	return new ConnectBloxExecutor() {
	    @Override
	    public ListenableFuture<ConnectBlox.Response> execute(ConnectBlox.Request.Builder requestBuilder) {
		try {
		    ConnectBlox.Request request = requestBuilder.build();
		    int delay = initialDelay;
		    int retries = 0;
		    while (true) {
			try {
			    MyConnectBloxSession session = ConnectBloxUtils.getConnectBloxSession();
			    ListenableFuture<Response> response = session.call(request);
			    // Closing the session on asynchronous failure makes the next call open a fresh
			    // one.
			    Futures.addCallback(response, new FutureCallback<ConnectBlox.Response>() {

				@Override
				public void onSuccess(Response result) {
				}

				@Override
				public void onFailure(Throwable t) {
				    try {
					ConnectBloxUtils.closeConnectBloxSession();
				    } catch (Exception e) {
				    }
				}
			    });
			    return response;
			} catch (MyProtoBufSession.Exception e) {
			    ErrorSort errorSort = e.errorSort();
			    // Non-retriable errors fail at once without closing the session.
			    if (isRetriable(errorSort)) {
				ConnectBloxUtils.closeConnectBloxSession();
				// We keep on retrying if no retry limit has been specified (maxRetries is empty) or else if we haven't reached it yet.
				if (maxRetries.isPresent() && retries >= maxRetries.get()) {
				    return Futures.immediateFailedFuture(new BackoffRetriesExhaustedException(maxRetries.get(), e));
				}
				retries++;
				// Doubling happens before the first sleep, so with initialDelay 1 and maxDelay 5
				// the sleeps are 2, 4, 5, 5 seconds.
				delay *= 2;
				if (delay > maxDelay) {
				    delay = maxDelay;
				}
				if (logger.isPresent()) {
				    logger.get().info("ConnectBlox backoff executor sleeping for " + delay + "s");
				}
				try {
				    Thread.sleep(delay * 1000);
				} catch (InterruptedException e1) {
				    // Restoring the interrupt flag lets callers up the stack still see the
				    // interruption after the failed future is returned.
				    Thread.currentThread().interrupt();
				    return Futures.immediateFailedFuture(e1);
				}
			    } else {
				return Futures.immediateFailedFuture(e);
			    }
			}
		    }
		} catch (Exception e) {
		    return Futures.immediateFailedFuture(e);
		}
	    }
	};
    }

    /**
     * Carries the retry limit that was reached, with the last session exception as its cause.
     */
    public static class BackoffRetriesExhaustedException extends Exception {
        private static final long serialVersionUID = 1L;

	private final int _retries;

	BackoffRetriesExhaustedException(int retries, Throwable cause) {
	    super("Backoff policy exhausted maximum number of retries (" + retries + ")", cause);
	    _retries = retries;
	}

	public int getRetries() {
	    return _retries;
	}

    }

    /**
     * Only these four connection and session states count as retriable; any other error sort is
     * returned to the caller without a retry.
     */
    public static boolean isRetriable(MyProtoBufSession.ErrorSort errorSort) {
	return errorSort == MyConnectBloxSession.ConnectBloxSessionErrorSort.UNABLE_TO_CONNECT ||
		errorSort == MyConnectBloxSession.ConnectBloxSessionErrorSort.UNKNOWN_HOST ||
		errorSort == MyProtoBufSession.ProtoBufSessionErrorSort.SESSION_INACTIVE ||
		errorSort == MyProtoBufSession.ProtoBufSessionErrorSort.UNABLE_TO_SEND;
    }

    /**
     * If logLevel is null the request is sent unchanged, and only a response that carries a
     * compressed log produces output.
     */
    public static ConnectBloxExecutor logDatabaseLog(ConnectBloxExecutor delegate, final String logLevel, final Logger logger) {
	return new DelegatingConnectBloxExecutor(delegate) {
	    @Override
	    public void before(Request.Builder builder) {
		if (logLevel != null) {
		    builder.setReturnLog(true);
		    builder.setLogLevel(logLevel);
		}
	    }

	    @Override
	    public void after(Response response) {
		if (response.hasCompressedLog()) {
		    // The log arrives gzip-compressed and is streamed to the logger without being fully
		    // decompressed first.
		    try (GZIPInputStream log = new GZIPInputStream(response.getCompressedLog().newInput())) {
			LogUtils.logMessage(logger, "database log", log);
		    } catch (Exception e) {
		    }
		}
	    }
	};
    }

    public static ConnectBloxExecutor abortOnCancel(ConnectBloxExecutor delegate) {
	return new DelegatingConnectBloxExecutor(delegate) {

	    @Override
	    public void before(Request.Builder builder) {
		// A fresh random GUID is set on every request, replacing any GUID already on the builder.
		builder.setGuid(UUID.randomUUID().toString());
	    }

	};
    }

    public static ConnectBloxExecutor logExceptions(ConnectBloxExecutor delegate, final Logger logger) {
	return new DelegatingConnectBloxExecutor(delegate) {

	    @Override
	    public void after(Response response) {
		// Only responses reporting an exception are logged; logging errors are swallowed so the
		// response still passes through.
		if (response.hasException()) {
		    String exceptionMsg = response.getException().getMessage();
		    try {
			LogUtils.logMessage(logger, "exception message", exceptionMsg);
			LogUtils.logMessage(logger, "exception connectblox response", response.toString());
			// TODO Capture relevant elements of builder
			LogUtils.logMessage(logger, "exception connectblox request", response.toString());
		    } catch (Exception e) {
		    }
		}
	    }

	};
    }

    public static ConnectBloxExecutor throwExceptions(ConnectBloxExecutor delegate) {
	return new DelegatingConnectBloxExecutor(delegate) {
	    
	    @Override
	    public void after(com.dalbelix.connect.ConnectBlox.Response response) throws ConnectBloxException {
		// Turns an exception reported inside a successful response into a failed future via the
		// delegating wrapper.
		if (response.hasException())
		{
		    throw new ConnectBloxException(response.getException().getMessage());
		}
	    }
	};
    }
    
    public static ConnectBloxExecutor logConnectBlox(ConnectBloxExecutor delegate, final Logger logger) {
	return new DelegatingConnectBloxExecutor(delegate) {

	    @Override
	    public void before(Request.Builder builder) {
		// Logs the builder before any wrapper inside this one has edited it.
		LogUtils.logMessage(logger, "connectblox request", TextFormat.printToString(builder));
	    }

	    @Override
	    public void after(Response response) {
		LogUtils.logMessage(logger, "connectblox response", TextFormat.printToString(response));
	    }
	};
    }

    static class DelegatingConnectBloxExecutor implements ConnectBloxExecutor {

	private ConnectBloxExecutor _delegate;

	public DelegatingConnectBloxExecutor(ConnectBloxExecutor delegate) {
	    _delegate = delegate;
	}

	@Override
	public ListenableFuture<com.dalbelix.connect.ConnectBlox.Response> execute(Request.Builder builder) {
	    before(builder);
	    // before runs synchronously here, before the delegate sends anything.
	    ListenableFuture<Response> await = _delegate.execute(builder);
	    // after runs only when the delegate's future succeeds; a delegate failure skips it and
	    // propagates unchanged.
	    return Futures.transform(await, new AsyncFunction<Response, ConnectBlox.Response>() {
		@Override
		public ListenableFuture<ConnectBlox.Response> apply(ConnectBlox.Response response) {
		    try {
			after(response);
		    } catch (Exception e) {
			// An exception thrown by after replaces the response with a failed future.
			return Futures.immediateFailedFuture(e);
		    }
		    return Futures.immediateFuture(response);
		}
	    });
	}

	/**
	 * Default hooks do nothing, so subclasses override only the side they need.
	 */
	public void before(Request.Builder builder) {

	}

	public void after(Response response) throws ConnectBloxException {

	}

    }

}
