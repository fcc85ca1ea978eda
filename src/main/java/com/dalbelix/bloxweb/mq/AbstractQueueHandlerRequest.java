/*
 * Pairs a received, not yet acknowledged message with the endpoint it came from and carries the
 * result a handler records. Responses go back through that endpoint's respond method.
 */
package com.dalbelix.bloxweb.mq;

public abstract class AbstractQueueHandlerRequest implements QueueHandlerRequest
{
    protected final ReceivedQueueMessage _message;
    protected final QueueEndPoint _endpoint;
    /**
     * Stays null until a handler calls setResult, so getResult returns null for a request not yet
     * handled.
     */
    protected HandlingResult _result = null;

    /**
     * Instantiates an instance of {@code AbstractQueueHandlerRequest}.
     *
     * @param message
     *            the received queue message. It should have not been acknowledged.
     * @param endpoint
     *            the end point.
     */
    public AbstractQueueHandlerRequest(ReceivedQueueMessage message, QueueEndPoint endpoint)
    {
        _message = message;
        _endpoint = endpoint;
    }

    @Override
    public final HandlingResult getResult()
    {
        return _result;
    }

    @Override
    public final AbstractQueueHandlerRequest setResult(HandlingResult result)
    {
        _result = result;
        // Returning this lets a caller set the result and pass the request on in one expression,
        // as DuplicateFilterQueueHandler does when wrapping it in an immediate future.
        return this;
    }

    @Override
    public final ReceivedQueueMessage getMessage()
    {
        return _message;
    }

    @Override
    public void sendResponse(QueueMessage message)
    {
        // The future from respond is dropped, so this method's caller never sees whether the send
        // worked.
        getEndpoint().respond(message);
    }

    @Override
    public final QueueEndPoint getEndpoint()
    {
        return _endpoint;
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append("QueueHandlerRequest").append("\n");

        // The result line is left out while no result is set.
        if (_result != null) {
            buffer.append("  result : ").append(_result).append("\n");
        }
        buffer.append("  endpoint: ").append(_endpoint).append("\n");
        buffer.append("  message : ").append(_message);

        return buffer.toString();
    }
}
