/*
 * Wraps a Guava ListenableFuture, forwarding all future and listener calls to it, and adds result
 * methods that report every failure as a ServiceClientException.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ServiceClientFuture<V> extends ForwardingListenableFuture<V>
{
  protected final ListenableFuture<V> _delegate;
  
  public ServiceClientFuture(ListenableFuture<V> delegate)
  {
    _delegate = delegate;
  }
  
  @Override
  protected ListenableFuture<V> delegate()
  {
    return _delegate;
  }
  
  /**
   * Blocks until the future is done. A ServiceClientException raised during execution is rethrown
   * as is, so callers keep its status and content. Any other cause, an interruption or a
   * cancellation is wrapped with the generic message.
   */
  public V result() throws ServiceClientException
  {
    try
    {
      return get();
    }
    catch(ExecutionException e)
    {
      if(e.getCause() instanceof ServiceClientException)
      {
        throw (ServiceClientException)e.getCause();
      }
      
      throw new ServiceClientException("Error while executing service.", e);
    }
    catch(Exception e)
    {
      
      throw new ServiceClientException("Error while executing service.", e);
    }
  }
  
  /**
   * Unwraps failures the same way as result(), and a TimeoutException at the end of the wait is
   * wrapped as well.
   */
  public V result(long timeout, TimeUnit timeUnit) throws ServiceClientException
  {
    try
    {
      return get(timeout, timeUnit);
    }
    catch(ExecutionException e)
    {
      if(e.getCause() instanceof ServiceClientException)
      {
        throw (ServiceClientException)e.getCause();
      }
      
      throw new ServiceClientException("Error while executing service.", e);
    }
    catch(Exception e)
    {
      throw new ServiceClientException("Error while executing service.", e);
    }
  }
}
