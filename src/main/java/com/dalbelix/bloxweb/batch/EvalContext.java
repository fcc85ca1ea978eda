/*
 * Carries the transaction for a batch evaluation; a copy shares its parent's transaction, and
 * setting one fails if one is already present (checked first) or the argument is null.
 */
package com.dalbelix.bloxweb.batch;

import com.dalbelix.bloxweb.client.DelimTxn;

import java.util.Optional;

class EvalContext {
   private Optional<DelimTxn> _txn = Optional.empty();

   public EvalContext(EvalContext other) {
      _txn = other.getDelimTxn();
   }

   public EvalContext() { }

   public Optional<DelimTxn> getDelimTxn() {
      return _txn;
   }

   public void setDelimTxn(DelimTxn txn) {
      if (_txn.isPresent()) {
         throw new IllegalStateException("nested transactions are not allowed");
      }

      if (txn == null) {
         throw new IllegalArgumentException(
            "null transaction argument not allowed");
      }

      _txn = Optional.of(txn);
   }
}
