/*
 * Holds the process-wide registry of delimited-file transactions in two Guava caches: live
 * transactions by id, and archived snapshots of finished ones. Start puts a transaction in the
 * running cache. Commit, abort or eviction moves an ArchivedTransaction into the disposed cache,
 * and removal from the disposed cache cleans the archive. Lookups tell running from disposed ids
 * so callers can explain failures, and the list methods build a sorted protobuf listing plus a
 * text or HTML rendering of it. Commit, abort and the removal listeners synchronize on the
 * transaction object itself.
 */
package com.dalbelix.bloxweb.delim;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.txn.ArchivedTransaction;
import com.dalbelix.bloxweb.txn.Transaction;
import com.dalbelix.bloxweb.util.FinallyFutureCallback;
import com.dalbelix.web.Txn;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DelimTransactionManager {
  /**
   * At most 10000 entries, each expiring two days after its last access. The removal listener
   * archives anything removed while not yet disposed.
   */
  private static final Cache<String, DelimTransaction>
      _runningTransactions = CacheBuilder.newBuilder()
          .maximumSize(10000)
          .expireAfterAccess(2, TimeUnit.DAYS)
          .removalListener(new DelimTransactionCleanUp()).build();

  /**
   * Entries expire four days after being written. The listener cleans each archive removed, which
   * in Guava includes one replaced by a put under the same id.
   */
  private static final Cache<String, ArchivedTransaction>
      _disposedTransactions = CacheBuilder.newBuilder()
          .maximumSize(10000)
          .expireAfterWrite(4, TimeUnit.DAYS)
          .removalListener(new DelimTransactionWipeOut()).build();

  // Transaction events

  public static DelimTransaction start(boolean isAsync, String transactionServicePrefix) {
    DelimTransaction newTransaction = new DelimTransaction(true, isAsync, transactionServicePrefix);
    _runningTransactions.put(newTransaction.getId(), newTransaction);
    return newTransaction;
  }

  /**
   * Fails in three ways: unknown id, id found only among archives, or a transaction still cached
   * but already disposed. The message differs so the client can tell them apart.
   */
  public static DelimTransaction getRunningTransaction(String transactionId) {
    DelimTransaction transaction = _runningTransactions.getIfPresent(transactionId);

    if (transaction == null) {
      if (_disposedTransactions.getIfPresent(transactionId) == null) {
        throw new NoSuchElementException(
            "A running transaction with this id could not be found; it was never created or finished long ago : "
                + transactionId);
      } else {
        throw new NoSuchElementException(
            "The transaction with this id is already disposed : "
                + transactionId);
      }
    }

    if (transaction.isDisposed()) {
      throw new NoSuchElementException(
          "The transaction with this id is already disposed : " + transactionId);
    }

    return transaction;
  }

  /**
   * Checks the running cache first, so a live transaction is preferred over an archive with the
   * same id.
   */
  public static Transaction<?> getTransaction(String transactionId) {
    Transaction<?> transaction =
        _runningTransactions.getIfPresent(transactionId);

    if (transaction == null) {
      transaction =
          _disposedTransactions.getIfPresent(transactionId);
    }

    if (transaction == null) {
      throw new NoSuchElementException(
          "Transaction with this id could not be found : " + transactionId);
    }
    return transaction;
  }

  public static ListenableFuture<Void> abort(DelimTransaction transaction) {
    synchronized (transaction) {
      try {
        // invalidate runs in finally, so the transaction is archived and dropped from the running
        // cache even if abort throws, and possibly before the returned future completes.
        return transaction.abort();
      } finally {
        invalidate(transaction);
      }
    }
  }

  public static ListenableFuture<HttpServletResponse> commit(
      final DelimTransaction transaction, ServiceConfig serviceConfig,
      HttpServletRequest request,
      HttpServletResponse response) {
    synchronized (transaction) {
      ListenableFuture<HttpServletResponse> result =
          transaction.commit(serviceConfig, request, response);
      // Archiving waits for the commit future to finish, whatever its outcome.
      Futures.addCallback(result, new FinallyFutureCallback<HttpServletResponse>() {
        @Override
        public void onResult() {
          invalidate(transaction);
        }
      });
      // For synchronous commits the caller waits on the real result, and a dropped connection is
      // handed that future. Async commits answer at once with the untouched response while the
      // commit continues.
      if (!transaction.isAsync()) {
        HandlerUtils.addConnectionAbortListener(request,
            result);
        return result;
      } else {
        return Futures.<HttpServletResponse> immediateFuture(response);
      }
    }
  }

  // Transaction cache access utilities

  public static Txn.TransactionList.Builder getTransactionListMessage(Optional<String> prefixFilter,
      boolean running, boolean disposed) {
    Txn.TransactionList.Builder responseBuilder =
        Txn.TransactionList.newBuilder();
    if (running) {
      for (Transaction<?> t : sortedTransactions(_runningTransactions.asMap())) {
        if (!prefixFilter.isPresent()
            || t.getTransactionServicePrefix().endsWith(prefixFilter.get())) {
          responseBuilder.addRunning(t.getStatusMessage());
        }
      }
    }

    if (disposed) {
      for (Transaction<?> t : sortedTransactions(_disposedTransactions.asMap())) {
        if (!prefixFilter.isPresent()
            || t.getTransactionServicePrefix().endsWith(prefixFilter.get())) {
          responseBuilder.addDisposed(t.getStatusMessage());
        }
      }
    }
    return responseBuilder;
  }

  protected static Set<Transaction<?>> sortedTransactions(
      Map<String, ? extends Transaction<?>> map) {
    // The id tiebreak matters because TreeSet drops elements that compare equal, so two
    // transactions with the same timestamp would otherwise lose one. Disposed entries sort by
    // dispose time, others by start time.
    TreeSet<Transaction<?>> output = new TreeSet<>(
        new Comparator<Transaction<?>>() {

          @Override
          public int compare(Transaction<?> t1, Transaction<?> t2) {

            // Disposed transactions are ordered by dispose time, others by start time; ties by id
            int byTime = (t1.isDisposed() ? t1.getDisposeTime() : t1.getStartTime())
                .compareTo(t2.isDisposed() ? t2.getDisposeTime() : t2.getStartTime());
            return byTime != 0 ? byTime : t1.getId().compareTo(t2.getId());
          }
        });
    output.addAll(map.values());
    return output;
  }

  public static String printTransactionList(MediaType mediaType,
      Optional<String> fullListPrefix, Txn.TransactionList transactionList) {
    StringBuilder result;
    if (MediaType.HTML_UTF_8.is(mediaType)) {
      // For HTML the whole listing sits in an inline pre block so the plain-text spacing survives.
      result = new StringBuilder("<html><body><pre style='display: inline'>");
      result.append("Transaction List").append("\n");
    } else {
      result = new StringBuilder("Transaction List").append("\n");
    }
    printTransactionList(result, mediaType, "Running Transactions",
        fullListPrefix, transactionList.getRunningList());
    printTransactionList(result, mediaType, "Disposed Transactions",
        fullListPrefix, transactionList.getDisposedList());
    if (MediaType.HTML_UTF_8.is(mediaType)) {
      result.append("</pre></body></html>");
    }
    return result.toString();
  }

  private static void printTransactionList(StringBuilder result,
      MediaType mediaType, String sectionHeader,
      Optional<String> fullListPrefix,
      List<Txn.Transaction> transactions) {
    boolean isHtml = MediaType.HTML_UTF_8.is(mediaType);
    result.append("  ").append(sectionHeader);
    if (transactions.isEmpty()) {
      result.append(" cache is empty.").append("\n");
    } else {
      result.append("\n");
      for (Txn.Transaction t : transactions) {
        result.append("  ").append("  ");
        if (isHtml) {
          // The pre block is closed around each link and reopened after it, so the anchor is
          // rendered as markup rather than preformatted text.
          result.append("</pre>")
            .append("<code><a href=\"")
              .append(fullListPrefix.isPresent() ? (fullListPrefix.get()
              + "/" + t.getId()) : t.getLocation())
              .append("\">").append(t.getId())
              .append("</a></code>")
            .append("<pre style='display: inline'>");
        } else {
          result.append(t.getId());
        }
        result.append(" -> ");
        // An outcome marks a disposed entry, giving a line like "    id -> outcome (Disposed at
        // time)"; otherwise the current status and start time are shown.
        if (t.hasOutcome()) {
          result.append(t.getOutcome()).append(" (Disposed at ")
              .append(t.getDisposeTime()).append(")");
        } else {
          result.append(t.getStatus()).append(" (Started at ")
              .append(t.getStartTime()).append(")");
        }
        result.append("\n");
      }
    }
  }

  // Listeners for memory management

  private static class DelimTransactionCleanUp
      implements RemovalListener<String, DelimTransaction> {
    @Override
    public void onRemoval(RemovalNotification<String, DelimTransaction> notification) {
      DelimTransaction transaction = notification.getValue();
      if (transaction != null) {
        synchronized (transaction) {
          // Transactions already disposed were archived by invalidate, so this branch archives
          // only ones evicted or expired while still running before expiring them.
          if (transaction.getStatus() != Transaction.Status.DISPOSED) {
            _disposedTransactions.put(transaction.getId(),
                new ArchivedTransaction(transaction));
            transaction.expire();
          }
        }
      }
    }
  }

  private static class DelimTransactionWipeOut
      implements RemovalListener<String, ArchivedTransaction> {
    @Override
    public void onRemoval(RemovalNotification<String, ArchivedTransaction> notification) {
      ArchivedTransaction transaction = notification.getValue();
      if (transaction != null) {
        synchronized (transaction) {
          // Cleaning runs under the archive's lock so it cannot interleave with other synchronized
          // use of the same object.
          transaction.clean();
        }
      }
    }
  }

  private static void invalidate(DelimTransaction transaction) {
    // The archive is stored before the running entry is removed, so getTransaction finds the id in
    // at least one cache between the two steps.
    _disposedTransactions.<String, ArchivedTransaction> put(transaction.getId(),
        new ArchivedTransaction(transaction));
    _runningTransactions.invalidate(transaction.getId());
  }
}
