/*
 * Names one SQS queue by its name and URL and forwards queue-level operations to the
 * AmazonQueueClient that produced it. Sending serializes the message to a string first. Clearing
 * and listing loop over receives of up to 10 messages through the same client, and listing makes
 * everything it received visible again afterwards.
 */
package com.dalbelix.bloxweb.mq.sqs;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.dalbelix.bloxweb.http.HttpMessage;
import com.dalbelix.bloxweb.http.StringHttpMessage;
import com.dalbelix.bloxweb.mq.QueueException;
import com.dalbelix.bloxweb.mq.QueueHandle;
import com.dalbelix.bloxweb.mq.QueueMessage;
import com.dalbelix.bloxweb.mq.QueueUtils;
import com.dalbelix.bloxweb.mq.ReceivedQueueMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AmazonQueueHandle
implements QueueHandle
{
    private final String _queueName;
    private final String _queueUrl;
    private final AmazonQueueClient _client;

    public AmazonQueueHandle(AmazonQueueClient client, String queueName, String queueUrl)
    {
        _queueName = queueName;
        _queueUrl = queueUrl;
        _client = client;
    }

    public final String getQueueUrl()
    {
        return _queueUrl;
    }

    @Override
    public final String getQueueName()
    {
        return _queueName;
    }
    
    @Override
    public String toString()
    {
        return _queueUrl;
    }

    @Override
    public String send(final QueueMessage body)
    throws QueueException
    {
        // HTTP messages are serialized through the StringHttpMessage wrapper, which
        // AmazonReceivedQueueMessage reverses when parsing a received body; other messages are
        // decoded from their bytes as UTF-8.
        if (body instanceof HttpMessage)
            return _client.send(this, new StringHttpMessage((HttpMessage) body).serializeToString());
        else
            return _client.send(this, new String(body.serialize(), Charsets.UTF_8));
    }

    @Override
    public void clear() throws QueueException
    {
        List<ReceivedQueueMessage> messages;
        // Received messages are deleted at once, and the loop stops at the first receive that
        // returns nothing.
        for (;;) {
            messages = _client.receive(this, 10);
            if (messages.size() == 0)
                break;

            _client.delete(messages);
        }
    }

    @Override
    public void createQueue() throws QueueException
    {
        _client.createQueue(_queueName);
    }

    @Override
    public void deleteQueue() throws QueueException
    {
        _client.deleteQueue(this);
    }
    
    @Override
    public void listMessages(OutputStream stream)
    throws QueueException
    {
        listMessages(stream, Optional.<Integer>absent());
    }

    @Override
    public void listMessages(OutputStream stream, int limit)
    throws QueueException
    {
        listMessages(stream, Optional.of(Integer.valueOf(limit)));
    }
    
    private void listMessages(OutputStream stream,
                              Optional<Integer> limit)
    throws QueueException
    {
        List<ReceivedQueueMessage> messages = new ArrayList<ReceivedQueueMessage>();
        List<ReceivedQueueMessage> batch;
        
        // With no limit the cap is Integer.MAX_VALUE. Because the count is incremented before the
        // test, a limit of 0 or below never matches and everything is listed.
        int limitInt = limit.or(Integer.MAX_VALUE);
        int limitCount = 0;

top:    for (;;)
        {
            // Received messages stay invisible until they are made visible below, so later
            // receives in this loop do not return them again.
            batch = _client.receive(this, 10);
            if (batch.size() == 0)
                break;
                
            messages.addAll(batch);
            for (ReceivedQueueMessage msg : batch) {
                QueueUtils.print(msg, stream);
                if ((++limitCount) == limitInt)
                    break top;
            }
        }
        
        // Every received message is made visible again, including those past the limit that were
        // not printed: with a limit of 15, two batches of 10 are received, 15 messages are printed
        // and all 20 are restored.
        for (ReceivedQueueMessage msg : messages)
            _client.visible(msg);
    }
}
