/*
 * Wraps a handler so that each finished request can be passed to a RequestLog. On the first
 * dispatch, handle records the dispatch time and stores two continuation attributes: the base
 * request and this handler. The static log reads the handler back from those attributes and calls
 * the instance log. The instance log writes only requests of the REQUEST dispatch type whose
 * response is a Jetty Response. The RequestLog is started and stopped together with this handler.
 */
package com.dalbelix.bloxweb.jetty;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.server.AsyncContinuation;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.HandlerWrapper;

public class RequestLogHandler  extends HandlerWrapper 
{
  /**
   * Never null, because the constructor rejects null, so start, stop and log can use it directly.
   */
  private final RequestLog _requestLog;
    
  public RequestLogHandler(RequestLog requestLog)
  {
    if (null==requestLog)
      throw new IllegalArgumentException("RequestLog cannot be null.");
        
    _requestLog=requestLog;
  }

    /* ----------------------------------------------------------------------- */
    /** 
     * Logs the request through the handler stored in its continuation, if any.
     */
    public static void log(Request base_request)
    {
        Continuation continuation = ContinuationSupport.getContinuation(base_request);
        RequestLogHandler handler = 
            (RequestLogHandler) continuation.getAttribute("requestLogHandler");
        if (handler != null)
        {
            handler.log(continuation);
        }
    }

    /* ----------------------------------------------------------------------- */
    public void handle(String target, Request base_request, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        AsyncContinuation continuation = base_request.getAsyncContinuation();
        // Only the initial dispatch sets the timing and attributes, so a resumed or redispatched
        // request keeps its first dispatch time.
        if (continuation.isInitial())
        {
            // Start timing request, but store it in the
            // continuation in case we switch threads...
            base_request.setDispatchTime(System.currentTimeMillis());

            continuation.setAttribute("request",base_request);
            continuation.setAttribute("requestLogHandler",this);
        }
        
        super.handle(target,base_request,request,response);
    }
    
    /* ------------------------------------------------------------ */
    /** Logging call back. */
    public final void log(Continuation continuation)
    {
        // log this request
        if (_requestLog!=null)
        {
            Request base_request = (Request) continuation.getAttribute("request");
            // Only log requests of a REQUEST dispatch
            if (!DispatcherType.REQUEST.equals(base_request.getDispatcherType()))
                return;
            
            ServletResponse response = continuation.getServletResponse();
            // Other response types are skipped because RequestLog.log takes a Jetty Response.
            if (response instanceof Response)
                _requestLog.log(base_request,(Response)response);
        }
    }

    protected void doStart() throws Exception
    {
        // The wrapped handlers start before the log and also stop before it, so the log is still
        // running while they shut down.
        super.doStart();
        _requestLog.start();
    }
    
    protected void doStop() throws Exception
    {
        super.doStop();
        _requestLog.stop();
    }
}
