package com.dalbelix.bloxweb;

import com.dalbelix.bloxweb.jetty.RequestLogHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.server.Request;

public class BaseExchange implements Exchange
{
  /** The continuation representing the suspended request */
  private Continuation _async = null;

  /** Completion of the request? Used to validate state. */
  private boolean _completed = false;

  /** The request */
  private Request _request;

  /** The response */
  private HttpServletResponse _response;

  public BaseExchange(HttpServletRequest request, HttpServletResponse response)
  {
    // The request must be a Jetty Request, or the cast throws ClassCastException.
    _request = (Request)request;
    _response = response;
  }

  public boolean isCompleted()
  {
    return _completed;
  }

  public void suspend()
  {
    // tell the server/connector that it shouldn't recycle the connection, as it
    // will be used asynchronously
    _async = ContinuationSupport.getContinuation(getRequest());
    _async.suspend(getResponse());
    // Disable the continuation timeout.
    _async.setTimeout(-1L);
  }

  @Override
  public HttpServletRequest getRequest()
  {
    return _request;
  }

  @Override
  public HttpServletResponse getResponse()
  {
    return _response;
  }

  @Override
  public void complete()
  {
    // Verify that the request hasn't timed out already. If the request has timed out, the
    // connection has been detached, so we cannot trigger the completion of the request.
    if (_async != null && _request.getConnection() != null)
    {
      // Synchronize on the endpoint to prevent race conditions between detaching the connection
      // and signaling completion.
      synchronized (_request.getConnection().getEndPoint())
      {
        // Synchronize on async, to prevent race conditions between signaling that the connection
        // has detached and completing the request.
        synchronized (_async)
        {
          _async.complete();
          _completed = true;
          RequestLogHandler.log(_request); // log request for jetty endpoint
        }
      }
    }
  }

}
