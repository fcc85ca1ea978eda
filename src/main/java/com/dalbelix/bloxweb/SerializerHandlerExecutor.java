/*
 * Runs service handlers one after another in arrival order, with an optional pause between them.
 * submit queues a request and, if no chain is active, schedules execute on a one-thread scheduled
 * executor created on first use. execute starts the head request's handler, and its completion
 * callback calls done, which schedules the next execute after the configured delay. The _busy
 * flag, guarded by the instance lock, marks an active chain and is cleared only when execute finds
 * the queue empty.
 */
package com.dalbelix.bloxweb;

import com.google.common.collect.Queues;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SerializerHandlerExecutor implements HandlerExecutor
{
  /**
   * Milliseconds to wait after a request completes before starting the next one; read from the
   * "sleep" setting, default 0.
   */
  int _sleep = 0;
  protected String _name;
  protected final ConcurrentLinkedQueue<QueuedRequest> _queue = Queues
      .newConcurrentLinkedQueue();

  /**
   * True while an execute step is scheduled or a handler is running; it stops submit from starting
   * a second chain that would run two handlers at once.
   */
  protected boolean _busy = false;
  protected ScheduledExecutorService _schedulingExecutor;

  @Override
  public String getDescriptiveString()
  {
    return _name + " [serializer]";
  }

  @Override
  public void init(String name, ConfigMap configMap)
  {
    _name = name;
    _sleep = configMap.getInt("sleep", 0);
    if (_sleep < 0) {
      throw new UsageException("SerializerHandlerExecutor sleep"
          + " parameter must be >= 0.");
    }
  }

  @Override
  public ListenableFuture<HttpServletResponse> handle(ServiceConfig config,
      HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    QueuedRequest queuedRequest = new QueuedRequest(config, request, response);
    HandlerUtils.addConnectionAbortListener(request, queuedRequest);
    submit(queuedRequest);
    return queuedRequest;
  }

  /**
   * Future returned to the caller; cancel goes through the outer class so the queue check happens
   * under its lock.
   */
  protected class QueuedRequest extends AbstractFuture<HttpServletResponse>
  {
    private final ServiceConfig service;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private ListenableFuture<HttpServletResponse> handlerFuture;

    QueuedRequest(ServiceConfig service, HttpServletRequest request,
        HttpServletResponse response)
    {
      this.service = service;
      this.request = request;
      this.response = response;
    }

    private void setComplete()
    {
      set(response);
    }

    private void setExceptionRaised(Throwable e)
    {
      setException(e);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
      return SerializerHandlerExecutor.this.cancel(this, mayInterruptIfRunning);
    }

    /**
     * Needed because cancel is overridden: this reaches AbstractFuture's own cancel to mark a
     * request that never started as cancelled.
     */
    private boolean cancelQueued(boolean mayInterruptIfRunning)
    {
      return super.cancel(mayInterruptIfRunning);
    }
  }

  protected synchronized ScheduledExecutorService getExecutorService()
  {
    if (_schedulingExecutor == null) {
      _schedulingExecutor = Executors.newScheduledThreadPool(1);
    }
    return _schedulingExecutor;
  }

  /**
   * Example: on an idle executor the first submit sets _busy and schedules execute at once;
   * submits that arrive while it runs only queue and are picked up by later execute steps.
   */
  protected synchronized void submit(final QueuedRequest request)
  {
    _queue.add(request);
    if (!_busy) {
      _busy = true;
      schedule(0);
    }
  }

  protected synchronized void schedule(int delay)
  {
    getExecutorService().schedule(new Runnable()
    {
      @Override
      public void run()
      {
        execute();
      }
    }, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * One step of the chain: start the head request, or end the chain when the queue is empty so
   * that the next submit restarts it.
   */
  protected synchronized void execute()
  {
    final QueuedRequest req = _queue.poll();
    if (req == null) {
      _busy = false;
    } else {
      try {
        req.handlerFuture = req.service.getHandlerAsServletHandler().handle(
            req.request, req.response);
        Futures.addCallback(req.handlerFuture,
            new FutureCallback<HttpServletResponse>()
            {
              @Override
              public void onSuccess(HttpServletResponse response)
              {
                req.setComplete();
                done(req);
              }

              @Override
              public void onFailure(Throwable error)
              {
                req.setExceptionRaised(error);
                done(req);
              }
            });
      } catch (Throwable e) {
        // A handler that throws while starting counts as this request's failure, and done still
        // schedules the next step so the chain goes on.
        req.setExceptionRaised(e);
        done(req);
      }
    }
  }

  /**
   * Called once per finished request; the following execute runs after _sleep ms, so with sleep
   * 100 the next request starts about 100 ms after this one completes, or the chain ends if
   * nothing is queued by then.
   */
  protected synchronized void done(QueuedRequest request)
  {
    schedule(_sleep);
  }

  /**
   * A request still in the queue is removed and cancelled without running; a started one has its
   * handler future cancelled, and that future's callback then calls done. Returns false when
   * neither applies.
   */
  protected synchronized boolean cancel(QueuedRequest request,
      boolean mayInterruptIfRunning)
  {
    if (_queue.remove(request)) {
      return request.cancelQueued(mayInterruptIfRunning);
    }
    return request.handlerFuture != null && request.handlerFuture
        .cancel(mayInterruptIfRunning);
  }

}
