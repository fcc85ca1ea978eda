/*
 * Holds the state of one request within a transaction and turns it into a Txn.Part protobuf
 * message, which the static getStatusInformation renders as indented text lines. Subclasses supply
 * the exported file, and clean deletes it.
 */
package com.dalbelix.bloxweb.txn;

import com.dalbelix.web.Txn;

import java.io.File;
import java.net.URI;
import java.util.Optional;

public abstract class TransactionPart
{
  protected final String _id;
  protected final Transaction<?> _transaction;

  /**
   * Parts start PENDING; Transaction.dispose sets them to DONE.
   */
  protected Txn.Part.Status _status = Txn.Part.Status.PENDING;
  protected String _requestURI;
  protected String _fullRequestURI;
  /**
   * These have no default: _contentURI and _responseContentURI must be assigned before
   * getStatusMessageBuilder, which calls isPresent on them.
   */
  protected Optional<String> _contentURI;
  protected Optional<URI> _responseContentURI;
  /**
   * -1 means no response status yet; the status message then leaves the HTTP status unset.
   */
  protected int _responseStatus = -1;
  /**
   * Empty means unknown, so import errors are left out of the status message.
   */
  protected Optional<Boolean> _containsErrors = Optional.empty();
  /**
   * Sort key used by Transaction.getSortedTransactionParts.
   */
  protected final int _order;

  protected TransactionPart(Transaction<?> txn, String partId, int order)
  {
    _transaction = txn;
    _id = partId;
    _order = order;
  }

  public abstract Optional<File> getExportedFile();

  public void clean()
  {
    Optional<File> expFile = getExportedFile();
    
    if (expFile.isPresent())
    {
      try
      {
        // The boolean result of delete is ignored and any exception is swallowed, so a failed
        // deletion leaves clean without error.
        expFile.get().delete();
      }
      catch (Exception ex)
      {
        // safe to ignore
      }
    }
  }

  public final Txn.Part getStatusMessage()
  {
    return getStatusMessageBuilder().build();
  }

  public Txn.Part.Builder getStatusMessageBuilder()
  {
    // The request URI and full request URI are set unconditionally, so both must be non-null;
    // protobuf setters throw NullPointerException on null.
    Txn.Part.Builder partBuilder = Txn.Part.newBuilder()
        .setId(_id).setRequestUri(_requestURI)
        .setFullRequestUri(_fullRequestURI).setStatus(_status);
        
        if (_responseContentURI.isPresent())
        {
          partBuilder.setResponseContentUri(_responseContentURI.get().toString());
        }
        
        if(_responseStatus != -1)
        {
          partBuilder.setHttpStatus(_responseStatus);
        }
        
        if (_contentURI.isPresent())
        {
          partBuilder.setRequestContentUri(_contentURI.get());
        }
        
        if (_containsErrors.isPresent())
        {
          partBuilder.setImportErrors(_containsErrors.get());
        }
        
    return partBuilder;
  }

  public final String getStatusInformation()
  {
    StringBuilder result = new StringBuilder();

    getStatusInformation(result, getStatusMessage());

    return result.toString();
  }

  /**
   * Writes into the caller's buffer so Transaction.getStatusInformation can list several parts in
   * one report; import errors are not printed.
   */
  public static void getStatusInformation(StringBuilder result, Txn.Part part)
  {
    result.append("     Id                     : ").append(part.getId())
        .append('\n');
    result.append("     Request URI            : ").append(part.getRequestUri())
        .append('\n');
    result.append("     Full Request URI       : ")
        .append(part.getFullRequestUri()).append('\n');
    result.append("     Status                 : ").append(part.getStatus())
        .append('\n');

    if (part.hasRequestContentUri())
    {
      result.append("     Request Content URI    : ")
          .append(part.getRequestContentUri()).append('\n');
    }

    if (part.hasResponseContentUri())
    {
      result.append("     Response Content URI   : ")
          .append(part.getResponseContentUri()).append('\n');
    }
    
    if (part.hasHttpStatus())
    {
      result.append("     HTTP Status            : ")
          .append(part.getHttpStatus()).append('\n');
    }
  }
}
