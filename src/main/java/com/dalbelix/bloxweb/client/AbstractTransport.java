/*
 * Gives transports a blocking send built on asyncSend, and a way to turn an exchange's events into
 * a future.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

import org.eclipse.jetty.client.HttpExchange;

/**
 * A base implementation for {@link Transport}
 */
public abstract class AbstractTransport implements Transport {

    @Override
    public HttpExchange send (final HttpExchange exchange) throws IOException, InterruptedException {
        asyncSend(exchange);
        exchange.waitForDone();
        return exchange;
    }

    protected ListenableFuture<HttpExchange> instrument(final HttpExchange exchange) {
        // Wraps the exchange's current listener so its events still arrive; the future's value is
        // the exchange itself.
        CompletionListener listener = new CompletionListener<>(
                exchange,
                exchange.getEventListener(),
                exchange);
        exchange.setEventListener(listener);
        return listener.getFuture();
    }
}
