package com.dalbelix.bloxweb.mq;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

/**
 * Input queue message.
 */
public interface ReceivedQueueMessage
{
    QueueHandle getQueueHandle();

    /**
     * DuplicateFilterQueueHandler uses this id to recognise redelivered copies.
     */
    String getId();

    QueueMessage getBody();

    /**
     * May be null or empty, and QueueUtils.print handles both.
     */
    Map<String,String> getAttributes();

    /**
     * Acknowledges receipt of <code>this</code> message. Remove it from the
     * queue.
     *
     * @return a best-effort future (if the queue, for instance, is persistent,
     * this response might be delegated and never execute).
     */
    ListenableFuture<?> acknowledge();

    /**
     * Makes <code>this</code> message immediately available again.
     *
     * @return a best-effort future.
     */
    ListenableFuture<?> makeVisible();
}
