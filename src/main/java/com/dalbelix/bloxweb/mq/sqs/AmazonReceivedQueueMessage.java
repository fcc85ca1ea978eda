/*
 * Wraps one received SQS message together with the handle of the queue it came from, exposing its
 * id, attributes and receipt handle. A handler can delete the message or make it visible again
 * through an asynchronous client that is set after construction.
 */
package com.dalbelix.bloxweb.mq.sqs;

import com.amazonaws.services.sqs.model.Message;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.http.StringHttpMessage;
import com.dalbelix.bloxweb.mq.AsyncQueueClient;
import com.dalbelix.bloxweb.mq.QueueMessage;
import com.dalbelix.bloxweb.mq.ReceivedQueueMessage;

import java.util.Map;

public class AmazonReceivedQueueMessage
implements ReceivedQueueMessage
{
    private final AmazonQueueHandle _queueHandle;
    private final Message _sqsMessage;
    private final QueueMessage _queueMessage;
    private AsyncQueueClient _asyncClient;
    
    public AmazonReceivedQueueMessage(AmazonQueueHandle queueHandle, Message sqsMessage)
    {
        _queueHandle = queueHandle;
        _sqsMessage = sqsMessage;
        // The body is parsed once here, reversing the StringHttpMessage serialization used when
        // sending, and only the wrapped message is kept.
        StringHttpMessage httpMessage
            = new StringHttpMessage(_sqsMessage.getBody());
        _queueMessage = httpMessage.getWrapped();
    }

    @Override
    public QueueMessage getBody()
    {
        return _queueMessage;
    }

    @Override
    public AmazonQueueHandle getQueueHandle()
    {
        return _queueHandle;
    }

    @Override
    public String getId()
    {
        return _sqsMessage.getMessageId();
    }
    
    @Override
    public Map<String, String> getAttributes()
    {
        return _sqsMessage.getAttributes();
    }
    
    /**
     * Holds the receipt from this particular receive; AmazonQueueClient prefers a newer cached
     * receipt for the same id when one exists.
     */
    public String getReceiptHandle()
    {
        return _sqsMessage.getReceiptHandle();
    }
    
    @Override
    public String toString()
    {
        return getId();
    }

    public void setAsyncQueueClient(AsyncQueueClient asyncClient) {
        _asyncClient = asyncClient;
    }
    
    public ListenableFuture<?> acknowledge()
    {
        // Assertions run only when enabled; without them, an unset client makes the call below
        // throw NullPointerException.
        assert(_asyncClient != null) : "Tried to acknowledge a message for which there is no queue client to do so.";
        return _asyncClient.delete(this);
    }

    public ListenableFuture<?> makeVisible()
    {
        assert(_asyncClient != null) : "Tried to make a message visible for which there is no queue client to do so.";
        return _asyncClient.visible(this);
    }

}
