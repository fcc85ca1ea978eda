/*
 * Builds a queue handler request from a received SQS message and attaches the endpoint's request
 * client to the message, so that acknowledge and makeVisible can act on it.
 */
package com.dalbelix.bloxweb.mq.sqs;

import com.dalbelix.bloxweb.mq.AbstractQueueHandlerRequest;
import com.dalbelix.bloxweb.mq.AsyncQueueEndPoint;

public class AmazonQueueHandlerRequest
extends AbstractQueueHandlerRequest
{
    public AmazonQueueHandlerRequest(AmazonReceivedQueueMessage msg, AsyncQueueEndPoint endpoint)
    {
        super(msg, endpoint);
        msg.setAsyncQueueClient(endpoint.getRequestClient());
    }
}
