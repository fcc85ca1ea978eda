/*
 * Binds each of the two queues to its own asynchronous client: send puts messages on the request
 * queue and respond puts them on the response queue. Both paths first turn the message into a
 * string. HTTP messages go through StringHttpMessage, and any other message has its serialized
 * bytes decoded as UTF-8.
 */
package com.dalbelix.bloxweb.mq;

import com.google.common.base.Charsets;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.http.HttpMessage;
import com.dalbelix.bloxweb.http.StringHttpMessage;

public class AsyncQueueEndPoint extends AbstractQueueEndPoint
{
    private final AsyncQueueClient _requestClient;
    private final AsyncQueueClient _responseClient;

    public AsyncQueueEndPoint(AsyncQueueClient requestClient, QueueHandle requestQueue,
            AsyncQueueClient responseClient, QueueHandle responseQueue)
    {
        this(requestClient, requestQueue, responseClient, responseQueue, null);
    }

    public AsyncQueueEndPoint(AsyncQueueClient requestClient, QueueHandle requestQueue,
            AsyncQueueClient responseClient, QueueHandle responseQueue, String id)
    {
        super(requestQueue, responseQueue, id);

        _requestClient = requestClient;
        _responseClient = responseClient;
    }

    @Override
    public QueueEndPoint reverse()
    {
        // Swaps the client and queue pairs, so the reversed endpoint's send writes to this
        // endpoint's response queue. The four-argument constructor leaves the reversed endpoint's
        // id null.
        return new AsyncQueueEndPoint(_responseClient, _responseQueue, _requestClient, _requestQueue);
    }

    public AsyncQueueClient getRequestClient()
    {
        return _requestClient;
    }

    public AsyncQueueClient getResponseClient()
    {
        return _responseClient;
    }

    @Override
    public ListenableFuture<String> send(QueueMessage message)
    {
        // HTTP messages take a dedicated string form instead of their raw serialized bytes.
        if (message instanceof HttpMessage) {
            return _requestClient.send(_requestQueue, new StringHttpMessage((HttpMessage)message).serializeToString());
        }

        return _requestClient.send(_requestQueue, new String(message.serialize(), Charsets.UTF_8));
    }

    @Override
    public ListenableFuture<String> respond(QueueMessage message)
    {
        if (message instanceof HttpMessage) {
            // Same conversion as send, but it targets the response client and queue.
            return _responseClient.send(_responseQueue, new StringHttpMessage((HttpMessage)message).serializeToString());
        }

        return _responseClient.send(_responseQueue, new String(message.serialize(), Charsets.UTF_8));
    }
}
