/*
 * Wraps an exchange's event listener so that a Guava future settles once the exchange is done. It
 * settles with the given value on completion or expiry, and with the exception on connection
 * failure or error. Each handler first runs the wrapped listener, then in a finally block checks
 * that the exchange is done before settling.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.dalbelix.bloxweb.util.FinallyFutureCallback;

import java.io.IOException;

import org.eclipse.jetty.client.HttpEventListener;
import org.eclipse.jetty.client.HttpEventListenerWrapper;
import org.eclipse.jetty.client.HttpExchange;

/**
 * Present a Future which will signal completion of the entire exchange or failure at any point
 * during the exchange.
 *
 */
public class CompletionListener<V> extends HttpEventListenerWrapper {
    private HttpExchange _exchange;
    private V _value;
    private SettableFuture<V> _future;

    public CompletionListener(HttpExchange exchange, HttpEventListener listener, V value) {
        super(listener,true);
        _exchange = exchange;
        _value = value;
        _future = SettableFuture.create();
        // When onResult runs for a cancelled future while the exchange is still active, the
        // exchange is cancelled too, so cancelling the future stops the HTTP work.
        Futures.addCallback(_future, new FinallyFutureCallback<V>() {
            @Override
            public void onResult() {
                if(_future.isCancelled() && !_exchange.isDone()) {
                    _exchange.cancel();
                }
            }
        });
    }

    public ListenableFuture<V> getFuture() {
        return _future;
    }

    /**
     * Synchronized with an isDone check so only the first outcome sticks; later events for the
     * same exchange are ignored.
     */
    private synchronized void complete() {
        if(!_future.isDone())
            _future.set(_value);
    }

    private synchronized void complete(final Throwable e) {
        if(!_future.isDone())
            _future.setException(e);
    }

    @Override
    public void onConnectionFailed(Throwable ex) {
        try {
            super.onConnectionFailed(ex);
        } finally {
            if(_exchange.isDone()) {
                complete(ex);
            }
        }
    }

    @Override
    public void onException(Throwable ex) {
        try {
            super.onException(ex);
        } finally {
            if(_exchange.isDone()) {
                complete(ex);
            }
        }
    }

    @Override
    public void onExpire() {
        try {
            super.onExpire();
        } finally {
            if(_exchange.isDone()) {
                // Expiry settles with the value rather than an exception; callers learn of the
                // timeout from the exchange status, as checkResponse does with its 408.
                complete();
            }
        }
    }

    @Override
    public void onRequestComplete() throws IOException {
        try {
            super.onRequestComplete();
        } finally {
            if(_exchange.isDone()) {
                complete();
            }
        }
    }

    @Override
    public void onResponseComplete() throws IOException {
        try {
            super.onResponseComplete();
        } finally {
            if(_exchange.isDone()) {
                complete();
            }
        }
    }
}
