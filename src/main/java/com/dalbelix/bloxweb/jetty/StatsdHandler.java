/*
 * Reports request and response metrics to a StatsD client. On the first dispatch, handle counts
 * the request and registers a completion listener. On completion, the listener counts the
 * response, records the time since the request's timestamp, and counts the response under its
 * status class. A timeout increments a separate counter.
 */
package com.dalbelix.bloxweb.jetty;

import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationListener;
import org.eclipse.jetty.server.AsyncContinuation;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.HandlerWrapper;

public class StatsdHandler extends HandlerWrapper {
    private StatsDClient statsd;
   
    public StatsdHandler(String prefix, String host, int port) {
        statsd = new NonBlockingStatsDClient(prefix, host, port);
    }
    
    /**
     * One listener instance is shared by all requests and keeps no per-request state; it reads
     * everything from the continuation it is given.
     */
    private final ContinuationListener _onCompletion = new ContinuationListener()
    {
        public void onComplete(Continuation continuation)
        {
            Request base_request = ((AsyncContinuation)continuation).getBaseRequest();
            // The time is measured from the request's timestamp and then narrowed to int for the
            // timer call.
            long dispatch_millis = System.currentTimeMillis() - base_request.getTimeStamp();
            statsd.incrementCounter("responses.total");
            statsd.recordExecutionTime("responses.time", (int)dispatch_millis);
            Response response = base_request.getResponse();
            // Integer division groups statuses by class: 404 / 100 = 4 gives "responses.4xx".
            statsd.incrementCounter("responses." + response.getStatus() / 100 + "xx");
        }

        public void onTimeout(Continuation continuation)
        {
            statsd.incrementCounter("requests.timed_out");
        }
    };

    public void handle(String target, Request base_request, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        AsyncContinuation continuation = base_request.getAsyncContinuation();
        
        // Counting and registering only on the initial dispatch keeps a redispatched request from
        // being counted or timed twice.
        if (continuation.isInitial())
        {
            statsd.incrementCounter("requests.total");
            continuation.addContinuationListener(_onCompletion);
        }
        super.handle(target,base_request,request,response);
    }
}
