/*
 * Builds a detached copy of a transaction. The constructor copies the source's id, async flag,
 * prefix, timestamps, outcome and status, then wraps each source part in an archived part that
 * keeps its exported file. The parts map is immutable, so the copy's set of parts is fixed once it
 * is built.
 */
package com.dalbelix.bloxweb.txn;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Optional;

/**
 * A copy of a transaction and its parts that keeps the status information and
 * the exported files of the parts.
 */
public class ArchivedTransaction extends Transaction<ArchivedTransaction.ArchivedTransactionPart>
{
  public ArchivedTransaction(Transaction<?> txn)
  {
    super(txn._isAsync, txn.getTransactionServicePrefix(), txn._startTime, txn._id);

    _readOnly = txn._readOnly;
    _outcome = txn._outcome;
    _status = txn._status;
    _commitTime = txn._commitTime;
    _workspaceTransactionStartTime = txn._workspaceTransactionStartTime;
    _workspaceTransactionResponseTime = txn._workspaceTransactionResponseTime;
    _disposeTime = txn._disposeTime;
    
    // ImmutableMap.Builder.build() throws if two source parts share an id, so part ids must be
    // unique within the source.
    ImmutableMap.Builder<String, ArchivedTransactionPart> partsBld = ImmutableMap.builder();

    for (TransactionPart part : txn.getTransactionParts())
      partsBld.put(part._id, new ArchivedTransactionPart(this, part));

    _parts = partsBld.build();
  }
  
  static class ArchivedTransactionPart extends TransactionPart
  {
    final Optional<File> _exportedFile;

    ArchivedTransactionPart(ArchivedTransaction txn, TransactionPart part)
    {
      // Passing the archive instead of the source makes each copied part belong to the archive.
      super(txn, part._id, part._order);
      _status = part._status;
      _requestURI = part._requestURI;
      _fullRequestURI = part._fullRequestURI;
      _contentURI = part._contentURI;
      _responseContentURI = part._responseContentURI; 
      _responseStatus = part._responseStatus;
      _containsErrors = part._containsErrors;
      // The exported file is read once here, so a later change on the source part does not reach
      // the copy.
      _exportedFile = part.getExportedFile();
    }

    @Override
    public Optional<File> getExportedFile()
    {
      return _exportedFile;
    }
  }
}
