package com.dalbelix.bloxweb.mq;

import java.util.List;

/**
 * Interface to manage messages in a synchronous message queue.
 */
public interface QueueClient
{
    /**
     * Sends a message to <code>queue</code>.
     *
     * @param queue
     *            the queue.
     * @param msg
     *            the message.
     *
     * @return the key associated with this message.
     *
     * @throws QueueException
     */
    String send(QueueHandle queue, String msg) throws QueueException;

    /**
     * Sends messages to <code>queue</code>.
     *
     * @param queue
     *            the queue.
     * @param msgs
     *            the messages.
     *
     * @return the keys associated with messages.
     *
     * @throws QueueException
     */
    List<String> send(QueueHandle queue, List<String> msgs)
            throws QueueException;

    /**
     * Receives at most <code>maxMessages</code> messages from
     * <code>queue</code>. <code>maxMessages</code> should be a number between
     * 1 and the supported maximum (which may be less than Integer.MAX_VALUE;
     * consult the implementation for details).
     *
     * @param queue
     *            the queue to receive messages from.
     * @param maxMessages
     *            the maximum number of messages to receive.
     *
     * @return the messages.
     */
    List<ReceivedQueueMessage> receive(QueueHandle queue, int maxMessages)
            throws QueueException;

    /**
     * Receives at most <code>maxMessages</code> messages from
     * <code>queue</code>. <code>maxMessages</code> should be a number between
     * 1 and the supported maximum (which may be less than Integer.MAX_VALUE;
     * consult the implementation for details). Fetches all message attributes.
     *
     * @param queue
     *            the queue to receive messages from.
     * @param maxMessages
     *            the maximum number of messages to receive.
     *
     * @return the messages.
     */
    List<ReceivedQueueMessage> receiveWithAttributes(QueueHandle queue, int maxMessages)
            throws QueueException;

    /**
     * Makes <code>message</code> available for being read again
     *
     * @param message
     *             the message to make available again.
     */
    void visible(ReceivedQueueMessage message)
            throws QueueException;

    /**
     * Make <code>messages</code> available for being read again.
     *
     * @param messages
     *            the messages to make available again.
     */
    void visible(List<ReceivedQueueMessage> messages)
            throws QueueException;

    /**
     * Deletes <code>message</code>.
     *
     * @param message
     *            the message to delete.
     */
    void delete(ReceivedQueueMessage message)
            throws QueueException;

    /**
     * Deletes <code>messages</code>.
     *
     * @param messages
     *            the messages to delete.
     */
    void delete(List<ReceivedQueueMessage> messages)
            throws QueueException;

    /**
     * Deletes <code>messages</code> (from <code>queue</code>).
     *
     * @param queue
     *            the queue to delete from
     * @param messages
     *            the messages to delete.
     */
    void delete(QueueHandle queue, List<ReceivedQueueMessage> messages)
            throws QueueException;

    /**
     * Deletes <code>queue</code>.
     *
     * @param queue
     *            the queue to delete.
     */
    void deleteQueue(QueueHandle queue)
            throws QueueException;

    /**
     * Releases the client. RetryingQueueClient passes this straight through and never retries it.
     */
    void shutdown() throws QueueException;
}
