/*
 * Base for clients of one HTTP service reached through a ServiceConnector. A ServiceClientCommand
 * creates an exchange and hands it to the connector's transport for asynchronous sending. When the
 * exchange finishes, it turns it into a result in this order: an error status first goes to
 * onErrorResponse, then checkResponse raises timeouts and error codes, and only then onResponse
 * builds the value. The helpers encode request bodies with optional gzip plus Date and SHA-512
 * Digest headers, undo gzip on response bodies and parse protobuf replies.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.jetty.client.CachedExchange;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.io.ByteArrayBuffer;

public abstract class AbstractServiceClient {
    /**
     * Shared by every command of this client; its URI goes into error messages and its transport
     * sends the exchanges.
     */
    protected final ServiceConnector _connector;

    public AbstractServiceClient(ServiceConnector connector) {
        this._connector = connector;
    }

    public String getURI() {
        return _connector.getURI();
    }

    /**
     * Takes the last path segment of the Location response header, e.g. "/api/items/42" gives
     * "42"; without the header it returns null.
     */
    public static String getLocationId(CachedExchange exchange) {
        String location = exchange.getResponseFields().getStringField("Location");
        if(location == null)
            return location;

        String components[] = location.split("/");
        return components[components.length-1];
    }

    /**
     * Counts 1xx, 4xx and 5xx as errors while 2xx and 3xx pass: 302 gives false, 404 gives true.
     */
    public static boolean responseErrorStatus(int code) {
        return code < 200 || code >= 400;
    }

    protected Message build(final Message.Builder builder, final byte[] bytes) throws ServiceClientException {
        try {
            // mergeFrom adds to whatever the builder already holds, so callers should pass a fresh
            // builder for each reply; malformed bytes surface as ServiceClientException.
            return builder.mergeFrom(bytes).build();
        } catch (InvalidProtocolBufferException e) {
            throw new ServiceClientException("Could not build response object from bytes.", e);
        }
    }

    protected void encode(final HttpExchange exchange, final byte[] bytes, boolean gzip) throws IOException {
        exchange.addRequestHeader("Date",
                HttpFields.formatDate((new Date().getTime())));

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OutputStream stream = os;

        if(gzip)
            stream = new GZIPOutputStream(os);
        
        // Closing before the digest is needed so a GZIPOutputStream writes its trailer into os;
        // the digest and the request body are both taken from the bytes as sent, compressed when
        // gzip is on.
        stream.write(bytes,0,bytes.length);
        stream.flush();
        stream.close();
        MessageDigest sha512;
        try {
            sha512 = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {// should never happen
            throw new RuntimeException(e);
        }
        exchange.addRequestHeader("Digest", "SHA-512=" + DatatypeConverter.printBase64Binary(sha512.digest(os.toByteArray())));
        exchange.setRequestContent(new ByteArrayBuffer(os.toByteArray()));
    }
    
    private boolean hasGzipEncoding(HttpFields headers) {
        String encoding = headers.getStringField("content-encoding");
        // A substring test, so any content-encoding value containing gzip, such as x-gzip,
        // triggers decompression.
        return encoding != null && encoding.indexOf("gzip") >= 0;
    }
    
    protected byte[] decode(byte[] data, HttpFields headers) throws IOException {
        if (hasGzipEncoding(headers)) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                return ByteStreams.toByteArray(in);
            }
        }
        else {
            // Uncompressed data comes back as the same array, not a copy.
            return data;
        }
    }

    protected void checkResponse(final HttpExchange exchange) throws ServiceClientException {
        // Only cached exchanges carry a status here; other exchange types pass without checks. An
        // expired exchange is reported as 408 before the response status is looked at.
        if(exchange instanceof CachedExchange) {
            final CachedExchange cachedExchange = (CachedExchange) exchange;
            if(cachedExchange.getStatus() == HttpExchange.STATUS_EXPIRED) {
                throw new ServiceClientException("Server did not respond before expiration timeout: " + _connector.getURI() + " (details: " + exchange.toString() + ")", HttpStatus.REQUEST_TIMEOUT_408);
            }
            if(responseErrorStatus(cachedExchange.getResponseStatus())) {
                throw new ServiceClientException("Server Error from service: " + _connector.getURI(), cachedExchange.getResponseStatus());
            }
        }
    }

    /**
     * Adapts a synchronous doApply to Guava's AsyncFunction; an exception from doApply escapes
     * apply and makes the transformed future fail with it.
     */
    protected abstract class ServiceClientFunction<I,O> implements AsyncFunction<I,O> {
        public abstract O doApply(I input) throws ServiceClientException;
        @Override
        public ListenableFuture<O> apply(I input) throws Exception {
            return Futures.immediateFuture(doApply(input));
        }
    }

    protected abstract class ServiceClientCommand< V, E extends HttpExchange> {
        public abstract E createExchange() throws ServiceClientException;

        public abstract V onResponse(final E exchange) throws ServiceClientException;

        public V onErrorResponse(final E exchange) throws ServiceClientException {
            return null;
        }

        /**
         * An IOException thrown while handing off the exchange is wrapped in
         * ServiceClientException here, before any future exists.
         */
        public ServiceClientFuture<V> submit() throws ServiceClientException {
            final E exchange = createExchange();
            final ListenableFuture<HttpExchange> future;
            try {
                future = _connector.getTransport().asyncSend(exchange);
            } catch (IOException e) {
                throw new ServiceClientException("Error while sending message", e);
            }
            return new ServiceClientFuture<>(
                    Futures.<HttpExchange,V>transform(
                            future,
                            new ServiceClientFunction<HttpExchange,V>() {
                                public V doApply(final HttpExchange response) throws ServiceClientException {
                                    // Reads the status from the exchange captured from
                                    // createExchange, not from the response argument. A non-null
                                    // value from onErrorResponse replaces the error; null falls
                                    // through to checkResponse, which then throws.
                                    if (exchange instanceof CachedExchange) {
                                        final CachedExchange cachedExchange = (CachedExchange) exchange;
                                        if (responseErrorStatus(cachedExchange.getResponseStatus())) {
                                            V errorValue = onErrorResponse((E)exchange);
                                            if (errorValue != null) {
                                                return errorValue;
                                            }
                                        }
                                    }
                                    checkResponse(exchange);
                                    return onResponse((E)exchange);
                                }
                            }
                    )
            );
        }
    }

    protected abstract class ServiceClientVoidCommand<E extends HttpExchange> extends ServiceClientCommand<Void,E> {
        protected ServiceClientVoidCommand() {
            super();
        }
        /**
         * Subclasses of a void command only need createExchange, and may override onErrorResponse;
         * success yields null.
         */
        public Void onResponse(final E exchange) throws ServiceClientException {
            return null;
        }
    }
}
