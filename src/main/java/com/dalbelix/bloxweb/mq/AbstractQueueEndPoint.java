/*
 * Holds one endpoint's request and response queue handles and an optional id. Subclasses supply
 * sending, responding and reversing, and the final getters keep them from remapping the stored
 * pair.
 */
package com.dalbelix.bloxweb.mq;

public abstract class AbstractQueueEndPoint implements QueueEndPoint
{
    final QueueHandle _requestQueue;
    final QueueHandle _responseQueue;
    final String _id;

    public AbstractQueueEndPoint(QueueHandle requestQueue, QueueHandle responseQueue)
    {
        // The id stays null, and getId returns it as null.
        this(requestQueue, responseQueue, null);
    }

    public AbstractQueueEndPoint(QueueHandle requestQueue, QueueHandle responseQueue, String id)
    {
        _requestQueue = requestQueue;
        _responseQueue = responseQueue;
        _id = id;
    }

    @Override
    public final QueueHandle getRequestQueue()
    {
        return _requestQueue;
    }

    @Override
    public final QueueHandle getResponseQueue()
    {
        return _responseQueue;
    }

    @Override
    public final String getId()
    {
        return _id;
    }

    @Override
    public String toString()
    {
        // Shows the two queue names, e.g. "(in,out)" for a request queue named in and a response
        // queue named out.
        return "(" + getRequestQueue().getQueueName() + "," + getResponseQueue().getQueueName() + ")";
    }
}
