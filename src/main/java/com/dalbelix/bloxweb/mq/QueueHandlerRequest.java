package com.dalbelix.bloxweb.mq;

/**
 * A request to a queue handler.
 */
public interface QueueHandlerRequest
{
    /**
     * Handlers must finish with IGNORE, DISCARD or COMPLETE. DUPLICATE is set by
     * DuplicateFilterQueueHandler for copies it keeps from the wrapped handler.
     */
    public static enum HandlingResult
    {
        IGNORE,     // request was ignored, and thus was never meant for this handler
        DISCARD,    // request was ignored, because it was malformed or too old
        COMPLETE,   // request was handled and handling it completed successfully
        DUPLICATE   // request has duplicate id, so it will not be processed and can be acknowledged/discarded
    }

    HandlingResult getResult();

    /**
     * AbstractQueueHandlerRequest returns this, so calls can be chained.
     */
    QueueHandlerRequest setResult(HandlingResult result);

    /**
     * @return the message with which this instance was created (it has not been
     *         acknowledged yet).
     */
    ReceivedQueueMessage getMessage();

    /**
     * @return the end point of this request.
     */
    QueueEndPoint getEndpoint();

    /**
     * Sends the response message back to the queue
     */
    public void sendResponse(QueueMessage response);
}
