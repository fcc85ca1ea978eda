/*
 * Queues incoming requests and starts their service handlers so that consecutive read-only
 * requests run together while a request that is not read-only runs alone. handle appends to a
 * concurrent queue and asks a single-thread executor, created on first use, to run tryToSchedule.
 * That pass reads two counters guarded by the instance lock: how many reads are running and
 * whether a write is running. Each started handler's future gets a callback that settles the
 * caller's future and calls notifyRequestComplete, which updates the counters and requests another
 * pass. Cancelling removes a request that is still queued, or else cancels its running handler.
 */
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Write transactions should be ran one at a time without any reads concurrently
 * running in the database. Reads can be ran concurrently between write
 * transactions.
 * <br/>
 * This executor schedules queued requests on the basis of their type. That is,
 * given a queue of requests R1...Rn, only the first request and all subsequent
 * read requests will be scheduled until a write request is encountered. When
 * that request R is finally scheduled in the database, then only R will be
 * running concurrently with other queued requests. When R finishes, then the
 * same process is repeated. 
 */
public class QueuedHandlerExecutor implements HandlerExecutor
{
  /**
   * Future handed back to the caller; it completes with the original response object when the
   * handler succeeds, or with the handler's error. handlerFuture stays null until the request has
   * been started.
   */
  private class QueuedRequest extends AbstractFuture<HttpServletResponse>
  {
    private ServiceConfig service;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ListenableFuture<HttpServletResponse> handlerFuture;
    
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
      // Holding the executor's lock means tryToSchedule cannot poll and start this request partway
      // through, so it is either still queued or already has its handlerFuture, unless starting it
      // threw.
      synchronized (QueuedHandlerExecutor.this) {
        if (cancelQueuedRequest(this)) {
          return super.cancel(mayInterruptIfRunning);
        } else {
          return handlerFuture != null && handlerFuture.cancel(mayInterruptIfRunning);
        }
      }
    }
  }
  
  private ConcurrentLinkedQueue<QueuedRequest> _queuedRequests;
  /**
   * Count of read-only handlers started and not yet reported complete; new reads may join only
   * while no write is running.
   */
  private int _numPendingReads;
  /**
   * True from the moment a write handler is started until its completion is reported; while set,
   * tryToSchedule starts nothing.
   */
  private boolean _pendingWrite;
  /**
   * Created on first use; its single thread makes scheduling passes run one at a time.
   */
  private ExecutorService _schedulingExecutor;
  private String _name;
  
  public QueuedHandlerExecutor()
  {
    this(null);
  }
  
  public QueuedHandlerExecutor(String name)
  {
    _name = name;
    _queuedRequests = new ConcurrentLinkedQueue<QueuedRequest>();
    _pendingWrite = false;
    _numPendingReads = 0;
  }
  
  @Override
  public void init(String name, ConfigMap configMap)
  {
    // Replaces any name given to the constructor; the config map is not consulted.
    _name = name;
  }
  
  @Override
  public String getDescriptiveString()
  {
    return _name + " [exclusive writes]";
  }
  
  @Override
  public ListenableFuture<HttpServletResponse> handle(ServiceConfig config,
      HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    QueuedRequest queuedRequest = new QueuedRequest();
    queuedRequest.service = config;
    queuedRequest.request = request;
    queuedRequest.response = response;
    // The request is queued before the pass is requested so the pass can see it; the pass runs
    // asynchronously, so the future may be returned before its handler starts.
    _queuedRequests.add(queuedRequest);
    runScheduler();
    return queuedRequest;
  }

  /**
   * Submitting a pass instead of calling tryToSchedule directly means a completion callback, which
   * may run inside scheduleRequest when a handler finishes at once, never re-enters the scheduler
   * recursively.
   */
  private synchronized void runScheduler()
  {
    if (_schedulingExecutor == null) {
      _schedulingExecutor = Executors.newSingleThreadExecutor();
    }
    _schedulingExecutor.submit(new Runnable()
    {
      @Override
      public void run()
      {
        tryToSchedule();
      }
    });
  }
  
  private synchronized void tryToSchedule()
  {
    if (_pendingWrite) {
      return;
    }
    // Reads are running, so only more reads from the head may join, and a write at the head waits
    // until the count drops to zero. Example: for a queue of read, read, write, read, both reads
    // start, the write starts only after both complete, and the last read starts after the write.
    if (_numPendingReads > 0) {
      scheduleHeadReadRequests();
    } else {
      QueuedRequest request = _queuedRequests.poll();
      if (request != null) {
        scheduleRequest(request);
        // A started write sets _pendingWrite, so nothing follows it; a started read pulls in the
        // reads directly behind it.
        if (request.service.isReadOnly()) {
          scheduleHeadReadRequests();
        }
      }
    }
  }
  
  /**
   * Starts reads from the head until the queue is empty or its head is not read-only; requests
   * behind a write are not reached.
   */
  private void scheduleHeadReadRequests()
  {
    boolean looping = true;
    while (looping) {
      QueuedRequest request = _queuedRequests.peek();
      if (request != null && request.service.isReadOnly()) {
        scheduleRequest(_queuedRequests.poll());
      } else {
        looping = false;
      }
    }
  }
  
  private void scheduleRequest(final QueuedRequest req)
  {
    // The counters are changed before the handler is called so that every path into
    // notifyRequestComplete, including a throw or an immediate completion, undoes exactly this
    // change.
    try {
      if (req.service.isReadOnly()) {
        _numPendingReads++;
      } else {
        _pendingWrite = true;
      }
      req.handlerFuture = req.service.getHandlerAsServletHandler().handle(
          req.request, req.response);
      // sameThreadExecutor runs the callback on the thread that completes the handler future, or
      // right here if that future is already done.
      Futures.addCallback(req.handlerFuture,
          new FutureCallback<HttpServletResponse>()
          {
            @Override
            public void onSuccess(HttpServletResponse response)
            {
              req.setComplete();
              notifyRequestComplete(req);
            }

            @Override
            public void onFailure(Throwable error)
            {
              req.setExceptionRaised(error);
              notifyRequestComplete(req);
            }
          }, MoreExecutors.sameThreadExecutor());
    } catch (Exception e) {
      req.setExceptionRaised(e);
      notifyRequestComplete(req);
    }
  }
  
  /**
   * Reverses the counter change made in scheduleRequest, then requests a new pass to start
   * whatever is now eligible.
   */
  private synchronized void notifyRequestComplete(QueuedRequest request)
  {
    if (request.service.isReadOnly()) {
      _numPendingReads--;
    } else {
      _pendingWrite = false;
    }
    runScheduler();
  }
  
  /**
   * True only if the request was still waiting; such a request never started, so the counters are
   * untouched.
   */
  private boolean cancelQueuedRequest(QueuedRequest request)
  {
    return _queuedRequests.remove(request);
  }
}
