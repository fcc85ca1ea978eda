/*
 * HashMap that computes and stores the value for a missing key by calling a loader the caller
 * supplies.
 */
package com.dalbelix.bloxweb.util;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class LoadingMap<K,V> extends HashMap<K, V> {

  private static final long serialVersionUID = 1L;
  
  public V get(K key, Callable<V> loader) {
    // containsKey rather than a null check, so a stored null is returned instead of being loaded
    // again; a loader that throws stores nothing and is rethrown unchecked.
    if (containsKey(key))
      return get(key);
    
    try {
      V value = loader.call();
      put(key, value);
      return value;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
