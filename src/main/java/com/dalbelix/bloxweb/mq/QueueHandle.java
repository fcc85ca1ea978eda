package com.dalbelix.bloxweb.mq;

import java.io.OutputStream;

/**
 * Interface for handling an individual queue. This primarily involves sending
 * messages. The client queue type (from {@link QueueClient}) is specified in
 * the implementation.
 */
public interface QueueHandle
{
    /**
     * Shown by AbstractQueueEndPoint.toString. createQueue requires the name to be non-null and
     * non-empty.
     */
    String getQueueName();

    /**
     * Sends <code>message</code> to the queue, returns the message key.
     *
     * @param message
     *            the message.
     *
     * @return the message key.
     *
     * @throws QueueException
     */
    String send(QueueMessage message) throws QueueException;

    /**
     * Remove all messages from <code>queue</code>
     *
     * @throws QueueException
     */
    void clear() throws QueueException;

    /**
     * Create <code>queue</code> (name must be non-null/non-empty)
     *
     * @throws QueueException
     */
    void createQueue() throws QueueException;

    /**
     * Delete <code>queue</code>.
     *
     * @throws QueueException
     */
    void deleteQueue() throws QueueException;

    /**
     * List the contents of the queue to the provided {@code OutputStream}.
     *
     * @param stream
     *      the stream to write output to.
     * @throws QueueException
     */
    void listMessages(OutputStream stream) throws QueueException;

    /**
     * List the contents of the queue to the provided {@code OutputStream}. If
     * more than {@code maxMessages} messages exist, only the number of
     * messages specified in {@code maxMessages} will be included, and an
     * indicator will be printed to show that not all messages were listed
     *
     * If maxMessages <= 0, then all messages will be listed
     *
     * @param stream
     *      the stream to write output to.
     * @param maxMessages
     *      the maximum number of messages to list
     * @throws QueueException
     */
    void listMessages(OutputStream stream, int maxMessages) throws QueueException;

}
