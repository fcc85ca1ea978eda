package com.dalbelix.bloxweb.mq;

/**
 * A message to be sent through a {@code com.dalbelix.bloxweb.mq.QueueHandle}.
 */
public interface QueueMessage
{
    /**
     * AsyncQueueEndPoint and QueueUtils decode these bytes as UTF-8.
     */
    public byte[] serialize();
}
