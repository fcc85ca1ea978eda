/*
 * Guava future callback whose onSuccess does nothing, so subclasses implement only onFailure.
 */
package com.dalbelix.bloxweb.util;

import com.google.common.util.concurrent.FutureCallback;

public abstract class FailureFutureCallback<V> implements FutureCallback<V> {
  
  @Override
  public void onSuccess(V result) { }
}
