package com.dalbelix.bloxweb.mq;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Represents an end to an abstract asynchronous message queue. Includes the
 * request and response queues.
 */
public interface QueueEndPoint
{
    /**
     * Returns an end point with the request and response sides swapped.
     */
    QueueEndPoint reverse();

    QueueHandle getRequestQueue();

    QueueHandle getResponseQueue();

    /**
     * send targets the request queue and respond the response queue. Both futures yield the key of
     * the sent message.
     */
    ListenableFuture<String> send(QueueMessage message);

    ListenableFuture<String> respond(QueueMessage message);

    /**
     * @return the endpoint id. Optional (can be null).
     */
    String getId();
}
