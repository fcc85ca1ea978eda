/*
 * Acts as the client handle for one server-side transaction, named by its id, and sends commit,
 * abort, poll, status and information requests to URLs built from the connector URI plus that id.
 * Parts are registered with addPart and kept in a concurrent set. An asynchronous commit sends the
 * ids of those parts as a JSON body, while a synchronous commit sends the count built up by
 * incFileCount. attemptSetMethod keeps the transaction to one direction. poll(pollTime, timeout)
 * repeats the single-shot poll() on its own one-thread scheduler until the server reports
 * completion, the timeout passes or a request fails.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.dalbelix.bloxweb.JsonFormatFactory;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.bloxweb.util.FinallyFutureCallback;
import com.dalbelix.bloxweb.util.ThreadUtils;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.net.HttpMethod;
import com.dalbelix.web.Txn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.io.ByteArrayBuffer;

public class DelimTxn extends AbstractServiceClient
{
  protected final String _transactionId;
  protected final boolean _async;
  protected final DelimTxnServiceClient _txnClient;
  /**
   * Raised by incFileCount; commit reads it both for the capacity check and for the count
   * parameter of a synchronous commit.
   */
  protected int _fileCount = 0;
  /**
   * Null until the first attemptSetMethod; from then on, only methods in the same direction are
   * accepted.
   */
  protected HttpMethod _method = null;
  protected boolean _preserverOrder = true;
  /**
   * A concurrent set, so addPart and the iteration in getPartIds and getPartById can overlap
   * without a ConcurrentModificationException.
   */
  protected final Set<DelimTxnPart> _parts = Sets.newConcurrentHashSet();
  /**
   * Flipped once by abort's compareAndSet, so only the first abort call sends a request.
   */
  protected AtomicBoolean _isAborted = new AtomicBoolean(false);

  protected DelimTxn(DelimTxnServiceClient client, ServiceConnector connector,
      String transactionId, boolean async)
  {
    super(connector);
    _txnClient = client;
    _transactionId = transactionId;
    _async = async;
  }

  public ServiceClientFuture<Void> commit() throws ServiceClientException
  {
    Transport transport = _connector.getTransport();
    int concurrencyCapacity = transport.getConcurrencyCapacity();

    // A synchronous transaction needs a capacity strictly above the part count. For example,
    // capacity 4 allows at most 3 parts; with 4 parts this throws, and the message reports 3 as
    // the limit. Async transactions skip the check.
    if (concurrencyCapacity <= _fileCount && !_async)
    {
      throw new ServiceClientException(
          "Attempting to create a transaction with " + _fileCount
          + " parts, but the transport supports only "
          + (concurrencyCapacity - 1) + ". Please, configure the "
          + "transport with additional resources.");
    }

    return new ServiceClientVoidCommand<ContentExchange>()
    {
      public ContentExchange createExchange()
      {
        ContentExchange exchange = new ContentExchange();
        exchange.setMethod("POST");

        StringBuilder url = new StringBuilder(
            URIUtils.clean(_connector.getURI()));
        url.append(_transactionId);
        url.append("/commit");

        if (_async)
        {
          // Only parts that carry an id are listed, and duplicate ids collapse because getPartIds
          // returns a set.
          Txn.PartIdList partIdList = Txn.PartIdList.newBuilder().addAllPartId(
              getPartIds()).build();
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          try
          {
            JsonFormatFactory.create().print(partIdList, out);
          }
          catch (IOException e)
          {
          }
          exchange.getRequestFields().put("Content-Type", "application/json");
          exchange.setRequestContent(new ByteArrayBuffer(out.toByteArray()));
        }
        else
        {
          // A synchronous commit sends no body; the server learns the number of parts from the
          // count parameter, e.g. "?count=3".
          url.append("?count=");
          url.append(_fileCount);
        }

        URIUtils.setURL(exchange, url.toString());

        return exchange;
      }
    }.submit();
  }

  public ServiceClientFuture<Void> abort() throws ServiceClientException
  {
    // Every call after the first returns an already-completed future and sends no request.
    if (_isAborted.compareAndSet(false, true))
      return new ServiceClientVoidCommand<ContentExchange>()
      {
        public ContentExchange createExchange()
        {
          ContentExchange exchange = new ContentExchange();

          exchange.setMethod("POST");
          URIUtils.setURL(exchange, URIUtils.clean(_connector.getURI())
              + _transactionId + "/abort");

          return exchange;
        }
      }.submit();
    else
      return new ServiceClientFuture<Void>(Futures.immediateFuture((Void) null));
  }

  public ServiceClientFuture<Boolean> poll() throws ServiceClientException
  {
    return new ServiceClientCommand<Boolean, ContentExchange>()
    {
      public ContentExchange createExchange()
      {
        ContentExchange exchange = new ContentExchange();

        exchange.setMethod("GET");

        // Unlike commit and abort, this URL comes from getTransactionURL, which puts a "/" between
        // the URI and the id.
        URIUtils.setURL(exchange, URIUtils.clean(getTransactionURL()
            + "/poll"));

        return exchange;
      }

      public Boolean onResponse(ContentExchange exchange)
          throws ServiceClientException
      {
        // Only status 303 counts as done; any other status completes the future with false rather
        // than failing it.
        return exchange.getResponseStatus() == 303;
      }
    }.submit();
  }

  public ServiceClientFuture<?> poll(long pollTime) throws ServiceClientException
  {
    // With no timeout, polling goes on until the server reports done or a request fails.
    return poll(pollTime, Optional.<Long>empty());
  }

  public ServiceClientFuture<?> poll(long pollTime,
                                 final Optional<Long> timeout) throws ServiceClientException
  {
    // This is the future handed to the caller. It is completed only from inside the scheduled
    // task: null on success, an exception on timeout or failure.
    final SettableFuture settable = SettableFuture.create();
    // Each call builds a fresh one-thread scheduler. It is shut down by the callback on
    // scheduledTask further below.
    final ListeningScheduledExecutorService scheduler =
      MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(1,
        ThreadUtils.createFactory("LB Web DelimTxn-Scheduler", true)));

    final ListenableScheduledFuture scheduledTask =
      scheduler.scheduleWithFixedDelay(new Runnable()
      {
        // Set once, when the Runnable is built. For example, timeout 5000 gives end = now + 5000,
        // and the first run after that moment that still sees "not done" triggers the abort.
        // Without a timeout the value is never read.
        final long end = System.currentTimeMillis() +
          (timeout.isPresent() ? timeout.get() : 0);

        public void run()
        {
          try
          {
            // Blocks this scheduler thread until the poll request finishes. Because the delay is
            // fixed, the next run starts pollTime ms after this one returns, and the first run
            // starts at once, with delay 0.
            boolean done = poll().get();
            if (done)
            {
              settable.set(null);
              return;
            }

            if (timeout.isPresent() &&
                System.currentTimeMillis() > end)
            {
              // The abort is awaited before the caller's future is failed, so the abort request
              // has finished by the time the timeout exception is seen.
              abort().get();

              settable.setException(
                new Exception("Transaction did not complete before polling timeout: "
                 + _transactionId));
            }
          }
          catch (Throwable t)
          {
            // Any failure of poll, abort or their futures becomes the failure of the returned
            // future. Because run() catches every Throwable, the scheduled task itself never
            // throws.
            settable.setException(t);
          }
        }
    }, 0l, pollTime, TimeUnit.MILLISECONDS);

    MoreFutures.propagateTermination(settable, scheduledTask);

    // A fixed-delay schedule's future never completes normally, and run() never throws, so this
    // shutdown runs only once scheduledTask is cancelled.
    Futures.addCallback(scheduledTask,
      new FinallyFutureCallback<Object>()
    {
      public void onResult()
      {
        scheduler.shutdown();
      }
    });

    return new ServiceClientFuture(settable);
  }

  public ServiceClientFuture<Txn.Transaction> getStatus() throws ServiceClientException
  {
    return new ServiceClientCommand<Txn.Transaction, ContentExchange>()
    {
      public ContentExchange createExchange()
      {
        ContentExchange exchange = new ContentExchange();

        exchange.setMethod("GET");
        // Asks for JSON because onResponse parses the body with JsonFormatFactory into a
        // Txn.Transaction builder.
        exchange.addRequestHeader("Accept", "application/json");

        URIUtils.setURL(exchange,
            URIUtils.clean(getTransactionURL()));

        return exchange;
      }

      public Txn.Transaction onResponse(ContentExchange exchange)
          throws ServiceClientException
      {
        byte[] bytes = exchange.getResponseContentBytes();
        // A missing body fails the future instead of yielding an empty Transaction.
        if (bytes == null)
          throw new ServiceClientException(
              "Transaction service returned empty response.");

        Txn.Transaction.Builder builder = Txn.Transaction.newBuilder();

        try
        {
          JsonFormatFactory.create().merge(new ByteArrayInputStream(bytes),
              builder);
        }
        catch (IOException e)
        {
          throw new ServiceClientException(
              "Error while decoding response message.", e);
        }

        return builder.build();
      }
    }.submit();
  }

  public ServiceClientFuture<Void> getPartFile(
    DelimOutputOptions options, String partId) throws ServiceClientException
  {
    // Builds a throwaway part that is not added to _parts. getFile then throws
    // IllegalArgumentException unless this transaction is async and options holds an output
    // stream; a null options or partId becomes an empty Optional and also leads to that exception.
    return DelimTxnPart.create(_connector, Optional.ofNullable(options), Optional.ofNullable(this),
      Optional.ofNullable(partId), Optional.empty()).getFile();
  }

  // uses a copy of the ServiceConnector with the given gzip setting,
  // which decides whether the gzip encoding header is sent
  public ServiceClientFuture<Void> getPartFile(
    DelimOutputOptions options, String partId, boolean useGzip) throws ServiceClientException
  {
    return DelimTxnPart.create(_connector.copy().setGZIP(useGzip), 
      Optional.ofNullable(options), Optional.ofNullable(this), Optional.ofNullable(partId),
      Optional.empty()).getFile();
  }

  public ServiceClientFuture<String> getInformation()
      throws ServiceClientException
  {
    return new ServiceClientCommand<String, ContentExchange>()
    {
      public ContentExchange createExchange()
      {
        ContentExchange exchange = new ContentExchange();

        exchange.setMethod("GET");

        URIUtils.setURL(exchange, URIUtils.clean(_connector.getURI())
            + _transactionId);

        return exchange;
      }

      public String onResponse(ContentExchange exchange)
          throws ServiceClientException
      {
        try
        {
          return exchange.getResponseContent();
        }
        catch (UnsupportedEncodingException e)
        {
          // A decoding failure does not fail the future; it completes with this message text as
          // its result.
          return "Failed to get information about the transaction: " + e;
        }
      }
    }.submit();
  }

  public final DelimTxn incFileCount()
  {
    _fileCount++;
    // Returns this, so calls can be chained.
    return this;
  }

  public final int getFileCount()
  {
    return _fileCount;
  }

  public final boolean isPreserverOrder()
  {
    return _preserverOrder;
  }

  public final boolean isAsync()
  {
    return _async;
  }

  public final boolean isAborted()
  {
    return _isAborted.get();
  }

  public void setPreserverOrder(boolean preserverOrder)
  {
    _preserverOrder = preserverOrder;
  }

  public final void addPart(DelimTxnPart part)
  {
    _parts.add(part);
  }

  public final String getTransactionURL()
  {
    // Not passed through URIUtils.clean, and the "/" is inserted here; DelimTxnPart.create appends
    // "/" plus the part id to this value.
    return _connector.getURI() + "/" + _transactionId;
  }

  public final void attemptSetMethod(HttpMethod method)
      throws ServiceClientException
  {
    // The first call always succeeds. Later calls may switch within a direction and overwrite
    // _method: POST then PUT is accepted and leaves PUT, while POST then GET throws.
    if ((_method != null) && !haveSameDirection(_method, method))
      throw new ServiceClientException(
          "Attempting to use " + method
              + " in a transaction that already contains a " + _method);
    _method = method;
  }

  public final boolean isExport()
  {
    // True only when the method set last is GET.
    return _method == HttpMethod.GET;
  }

  final boolean haveSameDirection(HttpMethod a, HttpMethod b)
  {
    // POST and PUT count as one direction; any other method matches only itself, so GET against
    // DELETE is false.
    if (a == HttpMethod.POST || a == HttpMethod.PUT)
      return b == HttpMethod.POST || b == HttpMethod.PUT;
    else
      return a == b;
  }

  public final String getTransactionId()
  {
    return _transactionId;
  }

  public final Set<DelimTxnPart> getParts()
  {
    // Returns the live concurrent set itself, so changes made through it affect commit's id list.
    return _parts;
  }

  public final Optional<DelimTxnPart> getPartById(String partId)
  {
    for (DelimTxnPart part : getParts())
    {
      // Parts without an id are skipped; the first part whose id matches is returned.
      if (part.getPartId().isPresent() && partId.equals(part.getPartId().get()))
        return Optional.of(part);
    }

    return Optional.empty();
  }

  public final Set<String> getPartIds()
  {
    // A new HashSet is built on every call, so callers can change it without touching _parts.
    Set<String> partIds = Sets.newHashSet();
    for (DelimTxnPart part : _parts)
    {
      if (part.getPartId().isPresent())
        partIds.add(part.getPartId().get());
    }
    return partIds;
  }
}
