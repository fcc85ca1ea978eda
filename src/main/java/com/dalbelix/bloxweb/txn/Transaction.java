/*
 * Groups the requests that share one transaction id and turns their state into a status report.
 * Subclasses fill the parts map, keyed by part id; the base constructors leave it unset, so
 * methods that read it need it assigned first. getStatusMessageBuilder gathers the transaction
 * fields and each part's own message into a Txn.Transaction protobuf. The static
 * getStatusInformation renders such a message as plain text or as an HTML page. dispose moves the
 * transaction and all its parts to their final states and stamps the dispose time.
 */
package com.dalbelix.bloxweb.txn;

import com.dalbelix.bloxweb.Workspace;
import com.dalbelix.bloxweb.util.TimeUtils;
import com.dalbelix.web.Txn;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * This class represents a "virtual" transaction which groups all parts that use
 * the same transaction identifier. The individual requests are implemented by
 * the {@link TransactionPart} class.
 */
public abstract class Transaction<P extends TransactionPart> 
{
  public static enum Outcome
  {
    SUCCESS, 
    ABORTED, 
    EXPIRED, 
    FAILURE, 
    CANCELLED
  }

  public static enum Status 
  {
    STARTED,
    COMMIT_RECEIVED, 
    READY, 
    EXECUTING, 
    DISPOSED
  }

  protected final String _id;
  protected final String _location;
  protected final boolean _isAsync;

  protected final String _prefix;
  protected Map<String, P> _parts;
  /**
   * -1 means no count has been set yet; setCount and setRequestedPartIds replace it.
   */
  protected int _count = -1;
  protected Set<String> _requestedPartIds = null;
  protected boolean _readOnly = true;
  /**
   * Null until an outcome is decided; until then every is... outcome check returns false and the
   * status message omits the outcome.
   */
  protected Outcome _outcome = null;
  protected Status _status = Status.STARTED;
  
  protected final Date _startTime;
  protected Date _commitTime = null;
  protected Date _workspaceTransactionStartTime = null;
  protected Date _workspaceTransactionResponseTime = null;
  protected Date _disposeTime = null;
  protected Workspace _workspace = null;

  protected Transaction(boolean isAsync, String prefix)
  {
    this(isAsync, prefix, new Date());
  }

  protected Transaction(boolean isAsync, String prefix, Date startTime)
  {
    // Without an explicit id, a random UUID string becomes the transaction id.
    this(isAsync, prefix, startTime, UUID.randomUUID().toString());
  }

  protected Transaction(boolean isAsync, String prefix, Date startTime, String txnId)
  {
    _id = txnId;
    _isAsync = isAsync;

    _prefix = prefix;
    // The location joins prefix and id with a slash, e.g. prefix "/txn" and id "abc" give
    // "/txn/abc".
    _location = prefix + "/" + _id;
    _startTime = startTime;
  }

  public final boolean isAsync()
  {
    return _isAsync;
  }

  public final String getId()
  {
    return _id;
  }

  public final int getCount()
  {
    return _count;
  }

  public final Transaction<P> setCount(int count)
  {
    _count = count;
    return this;
  }
  
  public final Transaction<P> setRequestedPartIds(Set<String> ids)
  {
    // Stores the given set itself and sets the count to its size, so a null set throws here.
    _requestedPartIds = ids;
    _count = ids.size();
    
    return this;
  }

  public boolean hasPartId(String partId)
  {
    // Needs _parts to have been assigned by the subclass.
    return _parts.containsKey(partId);
  }

  public final String getLocation()
  {
    return _location;
  }

  public final String getTransactionServicePrefix()
  {
    return _prefix;
  }

  public Set<P> getSortedTransactionParts()
  {
    // Parts are ordered by ascending _order; the TreeSet treats two parts with equal order as the
    // same element, so only the first of them is kept.
    SortedSet<P> parts = new TreeSet<P>(new Comparator<P>() 
      {
        @Override
        public int compare(P txnPartA, P txnPartB)
        {
          return txnPartA._order - txnPartB._order;
        }
      });

    parts.addAll(_parts.values());
    return parts;
  }

  public Optional<P> lookupPart(String partId)
  {
    return Optional.<P>ofNullable(_parts.get(partId));
  }

  public Collection<P> getTransactionParts()
  {
    return _parts.values();
  }

  public void clean()
  {
    for (TransactionPart part : _parts.values())
    {
      // Each part deletes its own exported file, if it has one.
      part.clean();
    }
  }
  
  public final boolean isAborted()
  {
    return _outcome == Outcome.ABORTED;
  }

  public final boolean isFailure()
  {
    return _outcome == Outcome.FAILURE;
  }

  public final boolean isCancelled()
  {
    return _outcome == Outcome.CANCELLED;
  }

  public final boolean isExpired()
  {
    return _outcome == Outcome.EXPIRED;
  }

  public final boolean isSuccessful()
  {
    return _outcome == Outcome.SUCCESS;
  }

  public final Outcome getOutcome()
  {
    return _outcome;
  }

  public final Status getStatus()
  {
    return _status;
  }

  public final boolean isDisposed()
  {
    return getStatus() == Status.DISPOSED;
  }

  /**
   * Synchronized on the transaction, so concurrent dispose calls run one at a time; the getters
   * that read status and times do not take this lock.
   */
  protected final synchronized void dispose()
  {
    _status = Status.DISPOSED;
    _disposeTime = new Date();
    
    for (TransactionPart thisPart : getTransactionParts())
    {
      // Every part is forced to DONE, whatever its previous status.
      thisPart._status = Txn.Part.Status.DONE;
    }
  }

  public final String getStartTime()
  {
    return TimeUtils.formatUTC(_startTime);
  }

  public final String getDisposeTime()
  {
    return TimeUtils.formatUTC(_disposeTime);
  }

  public Txn.Transaction getStatusMessage()
  {
    return getStatusMessageBuilder().build();
  }

  public Txn.Transaction.Builder getStatusMessageBuilder()
  {
    // Enum values are mapped by name, so Txn.Transaction.Status and Outcome need constants with
    // the same names; valueOf throws IllegalArgumentException otherwise.
    Txn.Transaction.Builder txnBuilder = Txn.Transaction.newBuilder()
        .setId(_id)
        .setLocation(getLocation())
        .setAsync(_isAsync)
        .setReadonly(_readOnly)
        .setStatus(Txn.Transaction.Status.valueOf(_status.name()));

    // Optional fields are set only when present, since generated protobuf setters throw
    // NullPointerException on null.
    if (_outcome != null)
    {
      txnBuilder.setOutcome(Txn.Transaction.Outcome.valueOf(_outcome.name()));
    }

    txnBuilder.setStartTime(TimeUtils.formatUTC(_startTime));

    if (_commitTime != null)
    {
      txnBuilder.setCommitTime(TimeUtils.formatUTC(_commitTime));
    }

    if (_workspaceTransactionStartTime != null)
    {
      txnBuilder.setWorkspaceTransactionStartTime(TimeUtils.formatUTC(_workspaceTransactionStartTime));
    }

    if (_workspaceTransactionResponseTime != null)
    {
      txnBuilder.setWorkspaceTransactionResponseTime(TimeUtils.formatUTC(_workspaceTransactionResponseTime));
    }

    if (_disposeTime != null)
    {
      txnBuilder.setDisposeTime(TimeUtils.formatUTC(_disposeTime));
      // The duration is dispose time minus start time in milliseconds, e.g. a start at
      // 10:00:00.000 and a disposal at 10:00:02.500 give 2500 ms, which is handed to
      // formatDuration.
      txnBuilder.setDuration(TimeUtils.formatDuration(_disposeTime
          .getTime() - _startTime.getTime()));
    }

    if (_workspace != null)
    {
      txnBuilder.setWorkspace(_workspace.getName());
    }

    // Each part contributes its own status message, in the iteration order of the parts map
    // values.
    for (TransactionPart part : getTransactionParts())
    {
      txnBuilder.addPart(part.getStatusMessage());
    }

    // The builder is returned unbuilt so callers can add fields before build(); export and
    // expected parts are not set here.
    return txnBuilder;
  }

  public String getStatusInformation(boolean html)
  {
    return getStatusInformation(getStatusMessage(), html);
  }

  /**
   * Renders a transaction status message line by line; with html set, the text sits in inline pre
   * blocks inside a minimal page.
   */
  public static String getStatusInformation(Txn.Transaction txn, boolean html)
  {
    StringBuilder result = new StringBuilder();

    if (html)
    {
      result.append("<html><body><pre style='display: inline'>");
    }

    result.append("Transaction Id              : ").append(txn.getId())
        .append('\n');
    result.append("Original Location           : ");
    if (html)
    {
      // In HTML mode the pre block is closed around a link to the location, then reopened and
      // followed by a blank line; plain mode prints the location alone.
      result.append("</pre><code><a href=\"").append(txn.getLocation())
          .append("\">").append(txn.getLocation()).append("</a></code>")
          .append("<pre style='display: inline'>").append("\n\n");
    }
    else
    {
      result.append(txn.getLocation()).append('\n');
    }

    result.append("Status                      : ").append(txn.getStatus())
        .append('\n');

    if (txn.hasOutcome())
    {
      result.append("Outcome                     : ").append(txn.getOutcome())
          .append('\n');
    }

    // The workspace line is always printed; without a workspace it reads as unknown.
    if (txn.hasWorkspace())
    {
      result.append("Workspace                   : ")
          .append(txn.getWorkspace()).append('\n');
    }
    else
    {
      result.append("Workspace                   : Unknown "
          + "(no parts received yet)\n");
    }

    result.append("Asynchronous                : ").append(txn.getAsync())
        .append('\n');

    result.append("Read-only                   : ").append(txn.getReadonly())
        .append('\n');

    // Export is always printed; when it is unset, the protobuf getter gives its default.
    result.append("Export                      : ").append(txn.getExport())
        .append('\n');

    result.append("Transaction started at      : ").append(txn.getStartTime())
        .append('\n');

    if (txn.hasCommitTime())
    {
      result.append("Commit started at           : ")
          .append(txn.getCommitTime()).append('\n');
    }

    if (txn.hasWorkspaceTransactionStartTime())
    {
      result.append("Workspace request started   : ")
          .append(txn.getWorkspaceTransactionStartTime()).append('\n');
    }

    if (txn.hasWorkspaceTransactionResponseTime())
    {
      result.append("Workspace response received : ")
          .append(txn.getWorkspaceTransactionResponseTime()).append('\n');
    }

    if (txn.hasDisposeTime())
    {
      result.append("Transaction disposed at     : ")
          .append(txn.getDisposeTime()).append('\n');
    }

    if (txn.hasDuration())
    {
      result.append("Total time                  : ").append(txn.getDuration())
          .append('\n');
    }

    result.append("Parts received              : ")
        .append(txn.getPartCount()).append('\n');

    if (txn.hasExpectedParts())
    {
      result.append("Parts expected              : ")
          .append(txn.getExpectedParts()).append('\n');
    }

    // The per-status counts and the per-part section appear only when at least one part exists.
    if (txn.getPartCount() > 0)
    {
      int pendingParts = 0;
      int readyParts = 0;
      int doneParts = 0;
      int failedParts = 0;
      int removedParts = 0;

      // Statuses other than the four counted ones fall through to default and are not counted.
      for (Txn.Part part : txn.getPartList())
      {
        // counted by the protobuf number of the part status
        switch (part.getStatus().getNumber())
        {
          case Txn.Part.Status.PENDING_VALUE:
            pendingParts++;
            break;

          case Txn.Part.Status.READY_VALUE:
            readyParts++;
            break;

          case Txn.Part.Status.DONE_VALUE:
            doneParts++;
            break;

          case Txn.Part.Status.REMOVED_VALUE:
            removedParts++;
            break;

          default:
            break;
        }

        // Any part with HTTP status 400 or above counts as failed, whatever its status. For
        // example, parts DONE/200, DONE/500 and PENDING with no HTTP status give pending 1, done 2
        // and failed 1, since an unset HTTP status reads as 0.
        if (part.getHttpStatus() >= 400)
        {
          failedParts++;
        }
      }

      if (pendingParts > 0)
      {
        result.append("Parts pending               : ").append(pendingParts)
            .append('\n');
      }

      if (readyParts > 0)
      {
        result.append("Parts ready                 : ").append(readyParts)
            .append('\n');
      }

      if (doneParts > 0)
      {
        result.append("Parts done                  : ").append(doneParts)
            .append('\n');

        // The failed count is printed only beneath the done count, so it appears only when at
        // least one part is done.
        if (failedParts > 0)
        {
          result.append("  Of which failed           : ").append(failedParts)
              .append('\n');
        }
      }

      if (removedParts > 0)
      {
        result.append("Parts removed               : ").append(removedParts)
            .append('\n');
      }

      result.append("\n** Status of individual parts **\n");

      for (Txn.Part part : txn.getPartList())
      {
        result.append("  Part Request\n");
        // Appends the part's fields into the same buffer.
        TransactionPart.getStatusInformation(result, part);
      }
    }

    if (html)
    {
      // Closes the pre block that was reopened after the location link, and then the page.
      result.append("</pre></body></html>");
    }

    return result.toString();
  }
}
