/*
 * Carries HTTP exchanges over a message queue instead of a socket. asyncSend turns the exchange
 * into an HttpMessage, sends it on the request endpoint and, once the send yields a correlation
 * id, registers the exchange with an inner handler. That handler polls the reversed endpoint only
 * while some exchange is pending, matches each response by its correlation-id header and replays
 * status, headers and content onto the exchange's event listener. The exchange's status is
 * advanced at each stage through a reflective call to HttpExchange's declared setStatus.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.LogUtils;
import com.dalbelix.bloxweb.http.HttpMessage;
import com.dalbelix.bloxweb.mq.AsyncQueueEndPoint;
import com.dalbelix.bloxweb.mq.DuplicateFilterQueueHandler;
import com.dalbelix.bloxweb.mq.QueueException;
import com.dalbelix.bloxweb.mq.QueueHandler;
import com.dalbelix.bloxweb.mq.QueueHandlerRequest;
import com.dalbelix.bloxweb.mq.QueueHandlerRequest.HandlingResult;
import com.dalbelix.bloxweb.mq.ReceivedQueueMessage;
import com.dalbelix.bloxweb.mq.VisibilityQueueHandler;
import com.dalbelix.bloxweb.mq.sqs.AmazonQueueHandlerRequest;
import com.dalbelix.bloxweb.mq.sqs.AmazonReceivedQueueMessage;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.concurrent.MoreFutures;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.io.ByteArrayBuffer;

public class QueueTransport extends AbstractTransport
{
  private final AsyncQueueEndPoint _requestEndpoint;
  private final QueueTransportHandler _handler;
  private final Logger _logger;
  private final boolean _logMessages;
  /**
   * Resolved once at class load; if HttpExchange no longer declares setStatus(int) the static
   * block throws and the class cannot be initialized, and setAccessible lets the method be called
   * even if it is not public.
   */
  private static final Method setStatusMethod;

  static {
    try {
      setStatusMethod = HttpExchange.class.getDeclaredMethod("setStatus", new Class<?>[] {int.class});
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(HttpExchange.class.getCanonicalName() + " no longer declares setStatus, please fix "+QueueTransport.class.getCanonicalName()+" or use an appropriate version of HttpExchange");
    }
    setStatusMethod.setAccessible(true);
  }

  /**
   * Reflection failures are rethrown unchecked, and an exception thrown by setStatus itself is
   * unwrapped from InvocationTargetException so its cause is what propagates.
   */
  protected static void setStatus(HttpExchange exchange, int status) {
    try {
      setStatusMethod.invoke(exchange, status);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  public QueueTransport(AsyncQueueEndPoint endpoint, Logger logger, boolean logMessages)
  {
    _logger = logger;
    _logMessages = logMessages;
    _requestEndpoint = endpoint;
    // Responses are read from the reversed endpoint, through its request client and request queue.
    _handler = new QueueTransportHandler((AsyncQueueEndPoint)_requestEndpoint.reverse());
  }

  @Override
  public ListenableFuture<HttpExchange> asyncSend(final HttpExchange exchange) throws IOException
  {
    // The future handed back to the caller is the one from instrument(exchange); the send below
    // only decides when it is returned, or fails the chain when the correlation id is null.
    final ListenableFuture<HttpExchange> result = instrument(exchange);

    final HttpMessage httpMsg = (new HttpMessage.Builder(exchange)).build();

    // The status is stepped through each sending stage in turn before the message is queued.
    setStatus(exchange, HttpExchange.STATUS_WAITING_FOR_COMMIT);
    setStatus(exchange, HttpExchange.STATUS_SENDING_REQUEST);

    return Futures.transform(_requestEndpoint.send(httpMsg), new AsyncFunction<String, HttpExchange>()
    {
      @Override
      public ListenableFuture<HttpExchange> apply(String correlationId) throws IOException
      {
        if (correlationId == null)
          throw new RuntimeException("Failed to send message via queue.");

        exchange.getEventListener().onRequestComplete();
        if (_logMessages)
          LogUtils.logMessage(_logger, "request " + correlationId, httpMsg.serializeToString());

        setStatus(exchange, HttpExchange.STATUS_WAITING_FOR_RESPONSE);
        // Registering the exchange also starts polling if none is active, since schedule() runs
        // whenever the pending map changes.
        _handler.associate(correlationId, exchange);

        return result;
      }
    });
  }

  public boolean isTextual() { return true; }

  public int getConcurrencyCapacity() { return Integer.MAX_VALUE; }

  @Override
  public void close()
  {
    // Stops the polling executor first; each client shutdown is wrapped separately, so a
    // QueueException from the request client does not skip the response client.
    _handler.shutdown();
    try
    {
      _requestEndpoint.getRequestClient().shutdown();
    }
    catch (QueueException e) { /* ignored */ }

    try
    {
      _requestEndpoint.getResponseClient().shutdown();
    }
    catch (QueueException e) { /* ignored */ }
  }

  /**
   * A QueueHandler that checks for the presence of the correlation id
   * in the set of message correlation ids.
   */
  private class QueueTransportHandler implements QueueHandler, Predicate<ReceivedQueueMessage>, Runnable
  {
    private final AsyncQueueEndPoint _responseEndpoint;
    private final QueueHandler _server =
      new DuplicateFilterQueueHandler(
        new VisibilityQueueHandler(this, _logger));
    /**
     * Pending exchanges by trimmed correlation id; polling is kept scheduled while this map is
     * non-empty and cancelled once it empties.
     */
    private final Map<String, HttpExchange> _exchanges = new ConcurrentHashMap<String, HttpExchange>();
    private ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> _pollingFuture = null;

    QueueTransportHandler(AsyncQueueEndPoint endpoint)
    {
      _responseEndpoint = endpoint;
    }

    private void shutdown()
    {
      _executor.shutdown();
    }

    private synchronized void schedule()
    {
      // Called after every map change and after each receive, so polling starts with the first
      // pending exchange and stops once the last is removed; cancel(false) lets a poll that is
      // already running finish.
      if (_exchanges.isEmpty())
      {
        // stop polling
        if (_pollingFuture != null)
        {
          _pollingFuture.cancel(false);
          _pollingFuture = null;
        }
      }
      else if (_pollingFuture == null)
      {
        // start polling
        _pollingFuture = _executor.scheduleWithFixedDelay(this, 500, 500, TimeUnit.MILLISECONDS);
      }
    }

    public synchronized void associate(String correlationId, HttpExchange exchange)
    {
      _exchanges.put(correlationId, exchange);
      schedule();
    }

    private synchronized HttpExchange remove(String correlationId)
    {
      HttpExchange exchange = _exchanges.remove(correlationId);
      schedule();
      return exchange;
    }

    @Override
    public boolean apply(ReceivedQueueMessage message)
    {
      HttpMessage httpMsg = (HttpMessage)message.getBody();
      String correlationId = httpMsg.getHeaders().get("correlation-id");

      // Used as the receive filter: messages without a correlation id are let through so handle
      // can discard them, and otherwise only ids still pending here are accepted.
      return correlationId == null || _exchanges.containsKey(correlationId.trim());
    }

    @Override
    public ListenableFuture<QueueHandlerRequest> handle(QueueHandlerRequest req)
    {
      ReceivedQueueMessage message = req.getMessage();
      HttpMessage httpMsg = (HttpMessage)message.getBody();
      String correlationId = httpMsg.getHeaders().get("correlation-id");

      if (correlationId == null)
      {
        _logger.error("Ignoring message because correlation id not found :\n" + message.getBody());
        // A missing correlation id can never match an exchange, so the message is discarded.
        return Futures.<QueueHandlerRequest>immediateFuture(req.setResult(HandlingResult.DISCARD));
      }
      else
      {
        correlationId = correlationId.trim();
        // Removing rather than looking up means a second response with the same id finds nothing
        // and is ignored.
        HttpExchange exchange = remove(correlationId);

        if (exchange != null)
        {
          if (_logMessages)
            LogUtils.logMessage(_logger, "response " + correlationId, httpMsg.serializeToString());

          try
          {
            // The response is replayed in HTTP order (status line, then each header, then the
            // whole body), with the exchange status advanced between stages.
            exchange.getEventListener().onResponseStatus(
              new ByteArrayBuffer(httpMsg.getVersion().getBytes()),
              httpMsg.getStatus(),
              new ByteArrayBuffer(httpMsg.getReason().getBytes()));
            setStatus(exchange, HttpExchange.STATUS_PARSING_HEADERS);
            for (Map.Entry<String, String> header : httpMsg.getHeaders().entrySet())
              exchange.getEventListener().onResponseHeader(
                new ByteArrayBuffer(header.getKey().getBytes()),
                new ByteArrayBuffer(header.getValue().getBytes()));

            setStatus(exchange, HttpExchange.STATUS_PARSING_CONTENT);
            exchange.getEventListener().onResponseContent(
              new ByteArrayBuffer(httpMsg.getContent()));
          }
          catch (IOException ex)
          {
            // An IOException from the listener is only printed; the exchange is still marked
            // completed and the message reported COMPLETE.
            ex.printStackTrace();
          }
          setStatus(exchange, HttpExchange.STATUS_COMPLETED);

          return Futures.<QueueHandlerRequest>immediateFuture(req.setResult(HandlingResult.COMPLETE));
        }
        else
        {
          // No pending exchange, for example one already answered, so the message is marked IGNORE
          // rather than discarded.
          return Futures.<QueueHandlerRequest>immediateFuture(req.setResult(HandlingResult.IGNORE));
        }
      }
    }

    @Override
    public void run()
    {
      try
      {
        List<ReceivedQueueMessage> messages = null;

        // Keeps receiving while batches come back non-empty, blocking on get() for each one, and
        // an empty batch ends this poll until the next scheduled run. Each message of a successful
        // batch is passed to the wrapped server handler.
        while (
          !(messages = MoreFutures.compose(
              MoreFutures.compose(
                _responseEndpoint.getRequestClient().receive(_responseEndpoint.getRequestQueue(), 10, this),
                new FutureCallback<List<ReceivedQueueMessage>>()
                {
                  @Override
                  public void onFailure(Throwable e)
                  {
                    _logger.warn("receiving messages failed, but no panic, will retry", e);
                  }

                  @Override
                  public void onSuccess(List<ReceivedQueueMessage> result)
                  {
                    try
                    {
                      for (ReceivedQueueMessage message: result)
                        _server.handle(new AmazonQueueHandlerRequest((AmazonReceivedQueueMessage)message, _responseEndpoint)) ;
                    }
                    catch (Exception e)
                    {
                      _logger.warn("handing messages failed, but no panic, will retry", e);
                    }
                  }
                }),
                new Runnable()
                {
                  @Override
                  public void run()
                  {
                    // Re-evaluates polling after each receive, so responses that emptied the map
                    // cancel the schedule.
                    schedule();
                  }
                }
            ).get()).isEmpty())
        {
          /* empty */
        }
      }
      catch (Exception e)
      {
        // Exceptions are logged and swallowed because a scheduleWithFixedDelay task that throws is
        // not run again; schedule() then reasserts the polling state.
        _logger.warn("exception in queue server loop, will retry.", e);
        schedule();
      }
    }
  }
}
