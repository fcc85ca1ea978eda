package com.dalbelix.bloxweb.mq;

/**
 * A message to be sent through a {@code com.dalbelix.bloxweb.mq.QueueHandle}.
 */
public interface QueueMessage
{
    /**
     * AsyncQueueEndPoint decodes these bytes as UTF-8, while QueueUtils decodes them with the
     * platform default charset.
     */
    public byte[] serialize();
}
