package com.dalbelix.bloxweb.mq;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * Interface to manage messages in an asynchronous message queue.
 */
public interface AsyncQueueClient
{
    /**
     * @return a synchronous client for this queue.
     */
    QueueClient getSync();

    /**
     * Send a message to the specified queue.
     *
     * @param queue
     *            the queue.
     * @param message
     *            the message.
     *
     * @return a future with the details about the request key.
     */
    ListenableFuture<String> send(QueueHandle queue, String message);

    /**
     * Receives a set of messages from the queue.
     *
     * @param queue
     *            the queue.
     * @param maxMessages
     *            the maximum number of messages to retrieve.
     *
     * @return a best-effort set of messages to receive (if no set of messages is
     *         retrieved, the future is not called until there is something to
     *         retrieve). For concrete implementations, it should be a number
     *         between one and the supported maximum.
     */
    ListenableFuture<List<ReceivedQueueMessage>> receive(QueueHandle queue, int maxMessages);

    /**
     * Receives a set of messages from the queue.
     *
     * @param queue
     *            the queue.
     * @param maxMessages
     *            the maximum number of messages to retrieve.
     * @param pred
     *            the predicate messages need to satisfy for being considered.
     *
     * @return a best-effort set of messages to receive (if no set of messages is
     *         retrieved, the future is not called until there is something to
     *         retrieve). For concrete implementations, it should be a number
     *         between one and the supported maximum.
     */
    ListenableFuture<List<ReceivedQueueMessage>> receive(QueueHandle queue, int maxMessages, Predicate<ReceivedQueueMessage> pred);

    /**
     * Receives a set of messages from the queue with all attributes.
     *
     * @param queue
     *            the queue.
     * @param maxMessages
     *            the maximum number of messages to retrieve.
     *
     * @return a best-effort set of messages to receive (if no set of messages is
     *         retrieved, the future is not called until there is something to
     *         retrieve). For concrete implementations, it should be a number
     *         between one and the supported maximum.
     */
    ListenableFuture<List<ReceivedQueueMessage>> receiveWithAttributes(QueueHandle queue, int maxMessages);

    /**
     * Makes <code>message</code> immediately visible.
     *
     * @param message
     *            the message.
     *
     * @return a best effort future.
     */
    ListenableFuture<?> visible(ReceivedQueueMessage message);

    /**
     * Deletes the <code>message</code>.
     *
     * @param message
     *            the message.
     *
     * @return a best effort future.
     */
    ListenableFuture<?> delete(ReceivedQueueMessage message);

    /**
     * Deletes <code>messages</code>.
     *
     * @param messages
     *            the messages.
     *
     * @return a best effort future.
     */
    ListenableFuture<?> delete(List<ReceivedQueueMessage> messages);

    /**
     * Unlike the other members, this call blocks. It reports failure by throwing QueueException
     * instead of through a future.
     */
    void shutdown() throws QueueException;
}
