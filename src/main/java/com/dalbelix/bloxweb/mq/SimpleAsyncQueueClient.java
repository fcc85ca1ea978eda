/*
 * Wraps a synchronous QueueClient so that send, receive, visible and delete calls return futures
 * at once and are carried out later, in rounds. Each call only adds a Task to a shared concurrent
 * queue. A single scheduler thread runs MainRunnable 500 ms after the previous round ends.
 * MainRunnable drains that queue into a fresh Work grouped by queue handle and operation, then
 * hands each queue's work to a WorkRunnable on a 50-thread pool. Sends and deletes to one queue
 * are merged into batches of up to ten, and every blocking client call runs on the executor passed
 * to the constructor.
 */
package com.dalbelix.bloxweb.mq;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.concurrent.MoreFutures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SimpleAsyncQueueClient implements AsyncQueueClient {

  /**
   * Set once at class load: if the LB_DEBUG_SQS environment variable exists at all, whatever its
   * value, each round logs its task counts and duration.
   */
  private static boolean _debug = System.getenv("LB_DEBUG_SQS") != null;

  /**
   * Filled by the public methods from any thread and emptied only by MainRunnable, so a task waits
   * at most until the next round starts.
   */
  private final Queue<Task<?>> _tasks = new ConcurrentLinkedQueue<>();
  private QueueClient _client;

  /**
   * Runs every Task.call, and so every blocking call on _client; it is supplied by the caller and
   * is not shut down here.
   */
  private final ListeningExecutorService _taskExecutor;
  /**
   * Runs one WorkRunnable per queue handle per round; its threads mostly block while waiting on
   * tasks running in _taskExecutor.
   */
  private final ListeningExecutorService _workExecutor;
  private final ScheduledExecutorService _scheduler;
  protected final Logger _logger;

  public SimpleAsyncQueueClient(QueueClient client,
      ListeningExecutorService executor) {
    _client = client;
    _taskExecutor = executor;
    _scheduler = Executors.newSingleThreadScheduledExecutor();
    _workExecutor = MoreExecutors.listeningDecorator(
        Executors.newScheduledThreadPool(50));
    // This uses a fixed delay, not a fixed rate: the next round begins 500 ms after the previous
    // run returns, and MainRunnable blocks on all of its queue work first, so rounds never
    // overlap.
    _scheduler.scheduleWithFixedDelay(new MainRunnable(), 0, 500,
        TimeUnit.MILLISECONDS);
    _logger = SystemDLogger.getLogger("AmazonQueueClient");
  }

  @Override
  public QueueClient getSync() {
    return _client;
  }

  @Override
  public ListenableFuture<String> send(final QueueHandle handle, String s) {
    // The returned future completes with the id that _client.send reports at this message's
    // position in its batch.
    Task<String> task = new SendTask(handle, s);
    enqueue(task);
    return task.getClientFuture();
  }

  @Override
  public ListenableFuture<List<ReceivedQueueMessage>> receive(
      final QueueHandle handle, final int maxMessages) {
    Task<List<ReceivedQueueMessage>> task =
        new Task<List<ReceivedQueueMessage>>() {
          @Override
          void addTo(Work work) {
            work.getQueueWork(handle).getReceive().addTask(this);
          }

          @Override
          public List<ReceivedQueueMessage> call() throws QueueException {
            return _client.receive(handle, maxMessages);
          }
        };
    enqueue(task);
    return task.getClientFuture();
  }

  /**
   * Receives up to maxMessages as usual, then splits them by the predicate inside the same task:
   * matching messages complete the future, and the rest are passed to _client.visible in one call
   * before that happens.
   */
  @Override
  public ListenableFuture<List<ReceivedQueueMessage>> receive(
      final QueueHandle handle,
      final int maxMessages,
      final Predicate<ReceivedQueueMessage> applicable
      ) {
    Task<List<ReceivedQueueMessage>> task =
        new Task<List<ReceivedQueueMessage>>() {
      @Override
      void addTo(Work work) {
        work.getQueueWork(handle).getReceive().addTask(this);
      }

          @Override
      public List<ReceivedQueueMessage> call() throws QueueException {
            List<ReceivedQueueMessage> messages =
                _client.receive(handle, maxMessages);
            List<ReceivedQueueMessage> applicableMessages =
                new ArrayList<>(messages.size());
            List<ReceivedQueueMessage> inapplicableMessages =
                new ArrayList<>(messages.size());
            for (ReceivedQueueMessage message : messages) {
              if (applicable.apply(message)) {
                applicableMessages.add(message);
              } else {
                inapplicableMessages.add(message);
              }
            }
            // Called even when every message matched, in which case the list is empty.
            _client.visible(inapplicableMessages);
            return applicableMessages;
          }
        };
        enqueue(task);
        return task.getClientFuture();
  }
  
  @Override
  public ListenableFuture<List<ReceivedQueueMessage>> receiveWithAttributes(
      final QueueHandle handle, final int maxMessages) {
    Task<List<ReceivedQueueMessage>> task =
        new Task<List<ReceivedQueueMessage>>() {
          @Override
          void addTo(Work work) {
            work.getQueueWork(handle).getReceive().addTask(this);
          }

          @Override
          public List<ReceivedQueueMessage> call() throws QueueException {
            return _client.receiveWithAttributes(handle, maxMessages);
          }
        };
    enqueue(task);
    return task.getClientFuture();
  }
  
  @Override
  public ListenableFuture<?> visible(final ReceivedQueueMessage message) {
    // Visible tasks are not batched: each message gets its own _client.visible call, and the
    // future's value signals completion only.
    Task<Object> task = new Task<Object>() {
      @Override
      void addTo(Work work) {
        work.getQueueWork(message.getQueueHandle()).getVisible().addTask(this);
      }

      @Override
      public Object call() throws QueueException {
        _client.visible(message);
        return "";
      }
    };
    enqueue(task);
    return task.getClientFuture();
  }

  @Override
  public ListenableFuture<?> delete(final ReceivedQueueMessage message) {
    Task<Object> task = new DeleteTask(message);
    enqueue(task);
    return task.getClientFuture();
  }

  @Override
  public ListenableFuture<?> delete(List<ReceivedQueueMessage> messages) {
    List<ListenableFuture<?>> futures = new ArrayList<>();
    for (ReceivedQueueMessage message : messages) {
      futures.add(delete(message));
    }
    return Futures.allAsList(futures);
  }

  @Override
  public void shutdown() throws QueueException {
    // Stops future rounds, waits for the running one and runs the queued tasks once more; tasks
    // enqueued after this are never drained and their futures stay pending.
    _scheduler.shutdown();
    try {
      _scheduler.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    new MainRunnable().run();
    _workExecutor.shutdown();
    _client.shutdown();
  }

  private void enqueue(Task<?> task) {
    _tasks.add(task);
  }

  /**
   * Unit of deferred work: call() performs the blocking client operation, addTo files the task
   * into a round's Work, and execute() runs it. _clientFuture is created up front so callers can
   * hold it before the task is drained.
   */
  abstract class Task<Output> implements Callable<Output> {

    protected SettableFuture<Output> _clientFuture;

    Task() {
      _clientFuture = SettableFuture.create();
    }

    ListenableFuture<Output> getClientFuture() {
      return _clientFuture;
    }

    abstract void addTo(Work work);

    public ListenableFuture<Output> execute() {
      ListenableFuture<Output> future = _taskExecutor.submit(this);
      // Links the executor's future to the future already handed to the caller through
      // MoreFutures.transfer.
      MoreFutures.transfer(future, _clientFuture);
      return future;
    }
  }

  /**
   * A task whose input can be merged with others of the same kind for the same queue. Only the
   * first task of a batch is ever executed; it carries _inputs and _clientFutures for every
   * member, and absorbed tasks are never run themselves.
   */
  abstract class BatchableTask<Input, Output> extends Task<Output> {

    final Input _input;
    final QueueHandle _handle;
    /**
     * Batch capacity; reaching it closes the batch, so the next task of the same operation starts
     * a new one.
     */
    int maxTasks = 10;
    /**
     * These lists stay null on tasks that join another task's batch and are filled only on a
     * batch's first task.
     */
    List<Input> _inputs = null;
    List<SettableFuture<Output>> _clientFutures = null;

    public BatchableTask(QueueHandle handle, Input input) {
      super();
      _handle = handle;
      _input = input;
    }

    abstract QueueOperationWork getOperationWork(QueueWork work);
  
    @Override
    void addTo(Work work) {
      QueueOperationWork opWork = getOperationWork(work.getQueueWork(_handle));
      BatchableTask<Input, Output> current =
          (BatchableTask<Input, Output>) opWork._currentBatchTask;
      // Example: 23 sends to one queue in one round produce three SendTasks holding 10, 10 and 3
      // messages. The 1st, 11th and 21st tasks find _currentBatchTask null and start a batch each.
      if (current == null) {
        _inputs = new ArrayList<>(maxTasks);
        _inputs.add(_input);
        _clientFutures = new ArrayList<>(maxTasks);
        _clientFutures.add(_clientFuture);
        opWork.addTask(this);
      } else {
        current._inputs.add(_input);
        current._clientFutures.add(_clientFuture);
        // An equality test is enough here, because inputs are added one at a time and the batch is
        // closed as soon as it is full.
        if (current._inputs.size() == maxTasks) {
          opWork._currentBatchTask = null;
        }
      }
    }

    @Override
    public ListenableFuture<Output> execute() {
      // The executor's future is not transferred here. On success call() completes every member's
      // future itself, and this callback spreads a failure to all of them.
      ListenableFuture<Output> future = _taskExecutor.submit(this);
      Futures.addCallback(future, new FutureCallback<Output>() {
        @Override
        public void onSuccess(Output result) {
          // nothing to do
        }

        @Override
        public void onFailure(Throwable t) {
          if (_clientFutures != null) {
            for (SettableFuture<Output> clientFuture : _clientFutures) {
              clientFuture.setException(t);
            }
          }
        } 
      });
      return future;
    }

    /**
     * Gives every member of the batch the same value; it is used where the result is not per
     * message.
     */
    Output setFutures(Output value) {
      for (SettableFuture<Output> clientFuture : _clientFutures) {
        clientFuture.set(value);
      }
      return value;
    }
  }

  class DeleteTask extends BatchableTask<ReceivedQueueMessage, Object> {

    public DeleteTask(ReceivedQueueMessage message) {
      super(message.getQueueHandle(), message);
    }

    @Override
    public Object call() throws Exception {
      // One client call deletes every message of the batch, after which each member's future
      // completes with null.
      _client.delete(_inputs);
      return setFutures(null);
    }

    @Override
    QueueOperationWork getOperationWork(QueueWork work) {
      return work.getDelete();
    }
  }

  class SendTask extends BatchableTask<String, String> {

    public SendTask(QueueHandle handle, String message) {
      super(handle, message);
    }

    @Override
    public String call() throws Exception {
      // Ids are matched to members by position, so they must come back in the order of _inputs;
      // the task's own result is the first id.
      List<String> ids = _client.send(_handle, _inputs);
      for (int i = 0; i < ids.size(); i++) {
        _clientFutures.get(i).set(ids.get(i));
      }
      return ids.get(0);
    }

    @Override
    QueueOperationWork getOperationWork(QueueWork work) {
      return work.getSend();
    }
  }

  /**
   * Per-round grouping of tasks by queue handle. Each MainRunnable run creates a fresh one, so
   * batching never spans rounds, and it is fully built on one thread before any WorkRunnable reads
   * it.
   */
  final class Work {
    final Map<QueueHandle, QueueWork> _work;

    public Work() {
      _work = new HashMap<>();
    }

    /**
     * Creates the entry on first use, so getQueues lists exactly the handles that received at
     * least one task.
     */
    QueueWork getQueueWork(QueueHandle handle) {
      QueueWork work = _work.get(handle);
      if (work == null) {
        work = new QueueWork();
        _work.put(handle, work);
      }
      return work;
    }

    Set<QueueHandle> getQueues() {
      return _work.keySet();
    }
  }

  /**
   * Holds one QueueOperationWork per operation kind, each created lazily by its get method. The
   * get*Tasks methods return an empty set instead of creating one, so counting tasks adds no
   * entries.
   */
  final class QueueWork {

    private QueueOperationWork _send;
    private QueueOperationWork _receive;
    private QueueOperationWork _delete;
    private QueueOperationWork _visible;

    QueueWork() {
    }

    QueueOperationWork getSend() {
      if (_send == null) {
        _send = new QueueOperationWork();
      }
      return _send;
    }

    Set<Task<?>> getSendTasks() {
      if (_send == null) {
        return Collections.emptySet();
      }
      return _send._tasks;
    }

    QueueOperationWork getReceive() {
      if (_receive == null) {
        _receive = new QueueOperationWork();
      }
      return _receive;
    }

    Set<Task<?>> getReceiveTasks() {
      if (_receive == null) {
        return Collections.emptySet();
      }
      return _receive._tasks;
    }

    QueueOperationWork getDelete() {
      if (_delete == null) {
        _delete = new QueueOperationWork();
      }
      return _delete;
    }

    Set<Task<?>> getDeleteTasks() {
      if (_delete == null) {
        return Collections.emptySet();
      }
      return _delete._tasks;
    }

    QueueOperationWork getVisible() {
      if (_visible == null) {
        _visible = new QueueOperationWork();
      }
      return _visible;
    }

    Set<Task<?>> getVisibleTasks() {
      if (_visible == null) {
        return Collections.emptySet();
      }
      return _visible._tasks;
    }
  }

  /**
   * Tasks are kept in a HashSet with identity equality, so their run order within one operation
   * need not match the order in which they were enqueued.
   */
  final class QueueOperationWork {
    final Set<Task<?>> _tasks;
    /**
     * Last task added through addTask; BatchableTask.addTo appends to it and clears it when full.
     * For receive and visible work it is set but never read.
     */
    Task<?> _currentBatchTask;

    QueueOperationWork() {
      _tasks = new HashSet<>();
      _currentBatchTask = null;
    }

    void addTask(Task<?> task) {
      _tasks.add(task);
      _currentBatchTask = task;
    }
  }

  class MainRunnable implements Runnable {
    @Override
    public void run() {
      try {
        Work work = new Work();
        // Polls until the queue is empty; tasks enqueued while draining may still join this round,
        // and later ones wait for the next.
        for (Task<?> task = null; (task = _tasks.poll()) != null; ) {
          task.addTo(work);
        }
        long start = System.currentTimeMillis(); // debugging
        int numSend = 0, numReceive = 0, numDelete = 0, numVisible = 0;

        List<ListenableFuture<?>> futures = new ArrayList<>();
        Set<QueueHandle> queues = work.getQueues();
        for (QueueHandle handle : queues) {
          QueueWork queueWork = work.getQueueWork(handle);
          // Different queues run in parallel; within a queue, WorkRunnable fixes the order of
          // operations.
          futures.add(_workExecutor.submit(new WorkRunnable(queueWork)));
          if (_debug) {
            numSend += queueWork.getSendTasks().size();
            numReceive += queueWork.getReceiveTasks().size();
            numVisible += queueWork.getVisibleTasks().size();
            numDelete += queueWork.getDeleteTasks().size();
          }
        }
        // Blocking here keeps the scheduler from starting another round before this round's tasks
        // finish.
        MoreFutures.wait(futures);
        if (_debug) {
          float elapsed = (System.currentTimeMillis() - start) / 1000.0f;
          _logger.info("queue work: send " + numSend + ", receive "
              + numReceive + ", visible " + numVisible
              + ", delete " + numDelete);
          _logger.info("queue work for " + queues.size() + " queues took "
              + elapsed + " seconds");
        }
      } catch (InterruptedException ex) {
        // Restores the interrupt flag so the scheduler or the thread calling shutdown can see it.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Runs one queue's operations for a round in phases. Deletes and sends start together and are
   * awaited; then receives run one after another, each awaited before the next; then all visible
   * tasks start together and are awaited.
   */
  class WorkRunnable implements Runnable {

    private QueueWork _work;

    public WorkRunnable(QueueWork work) {
      _work = work;
    }

    @Override
    public void run() {
      try {
        List<ListenableFuture<?>> futures = new ArrayList<>();
        for (Task<?> task : _work.getDeleteTasks()) {
          futures.add(task.execute());
        }

        for (Task<?> task : _work.getSendTasks()) {
          futures.add(task.execute());
        }

        if (!futures.isEmpty()) {
          MoreFutures.wait(futures);
          futures.clear();
        }

        // Receives therefore start only after this round's deletes and sends for the queue have
        // completed.
        for (Task<?> task : _work.getReceiveTasks()) {
          MoreFutures.wait(Collections.singletonList(task.execute()));
        }

        for (Task<?> task : _work.getVisibleTasks()) {
          futures.add(task.execute());
        }

        MoreFutures.wait(futures);
      } catch (InterruptedException ex) {
      }
    }
  }
}
