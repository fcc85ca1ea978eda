package com.dalbelix.bloxweb;

import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for implementing a handler executor with a queue.
 * The parameters that dictate the scheduling policy are up to the (subclass) implementer.
 * 
 * <p>When submitting a new query, the query is added to the queue. 
 * The given scheduling policy will then select queries from the queue for execution 
 * by the underlying handler's {@link Handler#handle(HttpServletRequest servletRequest, HttpServletResponse servletResponse)}
 * method. Upon completion or removing a query from the queue (e.g. cancellation),
 * a new selection is performed on the scheduling policy. 
 * </p>
 * 
 * <p>Subclasses must implement the policy (i.e. which queries to submit to
 * the underlying datalog service) via the {@link AbstractQueuedHandlerExecutor#schedule(Queue, Set)}
 * method.
 */
public abstract class AbstractQueuedHandlerExecutor
      implements
          HandlerExecutor
{
  /**
   * Internal immutable wrapper for the _waiting queue to avoid implementers
   * removing or adding to the queue.
   */
  static class UnmodifiableQueue<T> implements Queue<T>
  {
    /**
     * Read methods delegate to the live _waiting queue. Every mutating method throws
     * UnsupportedOperationException, so schedule policies can only inspect the queue.
     */
    private final Queue<T> _wrappee;
    
    public static <T> UnmodifiableQueue<T> create(Queue<T> wrappee)
    {
      return new UnmodifiableQueue<T>(wrappee);
    }
    
    public UnmodifiableQueue(Queue<T> wrappee)
    {
      _wrappee = wrappee;
    }    

    @Override
    public int size()
    {
      return _wrappee.size();
    }

    @Override
    public boolean isEmpty()
    {
      return _wrappee.isEmpty();
    }

    @Override
    public boolean contains(Object o)
    {
      return _wrappee.contains(o);
    }

    @Override
    public Iterator<T> iterator()
    {
      return _wrappee.iterator();
    }

    @Override
    public Object[] toArray()
    {
      return _wrappee.toArray();
    }

    @SuppressWarnings("hiding")
    @Override
    public <T> T[] toArray(T[] a)
    {
      return _wrappee.toArray(a);
    }

    @Override
    public boolean remove(Object o)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
      return _wrappee.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(T e)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean offer(T e)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public T remove()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public T poll()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public T element()
    {
      return _wrappee.element();
    }

    @Override
    public T peek()
    {
      return _wrappee.peek();
    }
    
  }
  
  /**
   * Internal structure to maintain query specific state information.
   */
  protected class QueuedRequest extends AbstractFuture<HttpServletResponse>
  {
    private final ServiceConfig _service;
    private final HttpServletRequest _request;
    private final HttpServletResponse _response;
    private ListenableFuture<HttpServletResponse> _handlerFuture;
    
    QueuedRequest(ServiceConfig service, HttpServletRequest request, HttpServletResponse response)
    {
      this._service = service;
      this._request = request;
      this._response = response;
    }
    
    private void setComplete()
    {
      // Completes with the servlet response given at construction, not with the handler's result
      // value.
      set (_response);
    }
    
    private void setExceptionRaised(Throwable thrwbl)
    {
      setException(thrwbl);
    }

    private boolean setCancelled()
    {
      return super.cancel(false);
    }

    /**
     * Routed through the executor, so a request that is still waiting is dequeued, not just marked
     * cancelled.
     */
    public boolean cancel(boolean mayInterruptIfRunning)
    {
      return AbstractQueuedHandlerExecutor.this.cancel(
          QueuedRequest.this, mayInterruptIfRunning);
    }
  }

  /**
   * Queue of all unscheduled/pending queries. 
   */
  protected final ConcurrentLinkedQueue<QueuedRequest> _waiting = Queues.newConcurrentLinkedQueue();
  
  /**
   * Set of all executing queries.
   */
  protected final Set<QueuedRequest> _executing = Sets.newConcurrentHashSet();
  
  /**
   * Scheduling thread
   */
  protected ExecutorService _schedulingExecutor;
  
  /**
   * Name of this executor.
   */
  protected String _name;

  /**
   * Initialization of this HandlerExecutor.
   */
  public void init(String name, ConfigMap config)
  {
    this._name = name;
  }  
  
  /**
   * Submits this request to the queue.
   */
  @Override
  public ListenableFuture<HttpServletResponse> handle(
      ServiceConfig service, 
      HttpServletRequest req, 
      HttpServletResponse res) throws ServletException, IOException
  {
    final QueuedRequest queued = new QueuedRequest(service,req,res);
    HandlerUtils.addConnectionAbortListener(req, queued);
    submit(queued);
    return queued;
  }
  
  protected void submit(QueuedRequest queued)
  {
    // Queued before the scheduler is triggered, so the next scheduling pass sees it.
    _waiting.add(queued);
    runScheduler();
  }
  
  protected void done(QueuedRequest queued)
  {
    // Frees the slot and triggers another pass so waiting requests can start.
    _executing.remove(queued);
    runScheduler();
  }
  
  /**
   * Hook for policies to schedule the queries in the queue.
   */
  protected void schedule()
  {
    // Runs on the single scheduling thread. The policy receives read-only views, and each request
    // it returns is passed to execute in iteration order.
    for (QueuedRequest queued : schedule(
        UnmodifiableQueue.create(_waiting),
        Collections.unmodifiableSet(_executing)))
    {
      execute(queued);
    }
  }

  /**
   * Policies implement this scheduling/submission of accepted client queries. 
   * @param queue to be scheduled
   * @param executing queries
   * @return the set of queries to be scheduled for execution and which will be rechecked upon completion.
   */
  protected abstract Set<QueuedRequest> schedule(Queue<QueuedRequest> queue,
          Set<QueuedRequest> executing);

  /**
   * Cancel the specified query. 
   * 
   * If the query is still in the queue it is simply removed from it.
   * Otherwise, the future of the underlying handler is cancelled.
   * 
   * @param req
   * @param mayInterruptIfRunning
   * @return whether the query was cancelled
   */
  protected synchronized boolean cancel(
        QueuedRequest req, 
        boolean mayInterruptIfRunning)
  {
    // A request still waiting is simply removed and counts as cancelled. Otherwise the handler's
    // own future is cancelled.
    boolean cancelled = _waiting.remove(req) 
        ? req.setCancelled()
        : req._handlerFuture != null && req._handlerFuture.cancel(mayInterruptIfRunning);
    runScheduler();
    return cancelled;
  }

  /**
   * Hands over the client query to the {@link Handler} (chain) for concrete evaluation.
   * This method will not block until the handler
   * {@link Handler#handle(HttpServletRequest servletRequest, HttpServletResponse servletResponse)}
   * method yields (or an exception occurs), at which point the query is removed from the
   * 'executing' set.
   * @param req to be executed
   */
  protected synchronized void execute(final QueuedRequest req)
  {
    // Only requests still in _waiting start. A request returned twice by the policy, or cancelled
    // meanwhile, runs at most once. Being synchronized with cancel keeps the two from
    // interleaving.
    if (!_waiting.remove(req))
      return;

    // Counted as executing before the handler is invoked, so later scheduling passes see it.
    _executing.add(req);
    
    try 
    {
      req._handlerFuture = 
          req._service.getHandlerAsServletHandler().
            handle(req._request, req._response);
    
      Futures.addCallback(req._handlerFuture, 
          new FutureCallback<HttpServletResponse>()
          {

             @Override
           public void onSuccess(HttpServletResponse result)
           {
             req.setComplete();

             AbstractQueuedHandlerExecutor.this.done(req);
           }

           @Override
           public void onFailure(Throwable t)
           {
             req.setExceptionRaised(t);

             AbstractQueuedHandlerExecutor.this.done(req);
           }
         });
    } 
    catch (Throwable t)
    {
      // A synchronous throw from the handler is treated like a failed future: the request fails
      // and its slot is freed.
      req.setExceptionRaised(t);
      done(req);
    }
  }
  
  protected synchronized void runScheduler()
  {
    // Scheduling is queued onto one thread rather than run inline. Passes therefore never overlap,
    // and callers such as done and cancel return immediately.
    getExecutorService().submit(new Runnable(){
      @Override
      public void run()
      {
        schedule();
      }
    });
  }
  
  protected synchronized ExecutorService getExecutorService()
  {
    // Created lazily; synchronized so only one scheduling executor is ever created.
    if (_schedulingExecutor == null)
      _schedulingExecutor = Executors.newSingleThreadExecutor();
    return _schedulingExecutor;
  }


}
