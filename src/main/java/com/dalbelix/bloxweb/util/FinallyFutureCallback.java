/*
 * Guava future callback that runs the single onResult hook once the future completes, whether it
 * succeeds or fails, and discards both the value and the error.
 */
package com.dalbelix.bloxweb.util;

import com.google.common.util.concurrent.FutureCallback;

public abstract class FinallyFutureCallback<V> implements FutureCallback<V> {
  
  public abstract void onResult(); 
  
  @Override
  public void onSuccess(V result) {
    onResult();
  }

  @Override
  public void onFailure(Throwable t) {
    onResult();
  }

}
