/*
 * Sends Jetty HttpExchange requests, either through asyncSend, which returns a future, or through
 * send, which blocks and can be interrupted; close and two capability queries complete the
 * contract.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

import org.eclipse.jetty.client.HttpExchange;

public interface Transport
{
    public ListenableFuture<HttpExchange> asyncSend(HttpExchange exchange)
        throws IOException;

    public HttpExchange send(HttpExchange exchange)
        throws IOException, InterruptedException;

    public void close();

    boolean isTextual();

    int getConcurrencyCapacity();
}
