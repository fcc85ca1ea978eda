/*
 * Runs queued requests one at a time, optionally pausing between them. done sets a flag when a
 * positive sleep is configured, and the next schedule call clears it and sleeps before choosing;
 * schedule hands out the queue head only while no request is active.
 */
package com.dalbelix.bloxweb;

import com.google.common.collect.ImmutableSet;
import com.dalbelix.bloxweb.config.ConfigMap;

import java.util.Queue;
import java.util.Set;

public class AlternativeSerializerHandlerExecutor extends AbstractQueuedHandlerExecutor
{
  /**
   * Pause in milliseconds from the "sleep" setting; zero or the default -1 means no pause, since
   * done checks for a positive value.
   */
  int _sleep = -1;
  boolean _waitingForSleep = false;

  @Override
  public String getDescriptiveString()
  {
    return _name + " [serializer]";
  }

  @Override
  public void init(String name, ConfigMap config)
  {
    super.init(name, config);
    _sleep = config.getInt("sleep", -1);
  }

  /**
   * Returns the first queued request when no request is active.
   * That way requests are serialized rather than run in parallel.
   */
  @Override
  protected Set<QueuedRequest> schedule(
      Queue<QueuedRequest> queuedRequests,
      Set<QueuedRequest> activeRequests)
  {
    if (_waitingForSleep)
    {
      _waitingForSleep = false;
      try
      {
        Thread.sleep(_sleep);
      }
      catch (InterruptedException e)
      {
      }
    }

    if (activeRequests.isEmpty())
    {
      QueuedRequest request = queuedRequests.peek();
      if (null != request)
        return ImmutableSet.of(request);
    }
    return ImmutableSet.of();
  }

  @Override
  protected void done(QueuedRequest r)
  {
    if (_sleep > 0)
      _waitingForSleep = true;
    super.done(r);
  }
}
