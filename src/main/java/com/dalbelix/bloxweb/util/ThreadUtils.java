/*
 * Builds single-thread executors and thread factories that name their threads and set the daemon
 * flag. The shorter overloads default to non-daemon threads and no numeric suffix. With appendId
 * each factory numbers its threads name-1, name-2 and so on.
 */
package com.dalbelix.bloxweb.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {
  
  public static ScheduledExecutorService newSingleThreadScheduledExecutor(
      final String name) {
    
    return newSingleThreadScheduledExecutor(name, false);
  }
  
  public static ScheduledExecutorService newSingleThreadScheduledExecutor(
      final String name, boolean isDaemon) {

    // The executor's worker thread comes from the factory, so it carries the given name.
    return Executors.newSingleThreadScheduledExecutor(
      createFactory(name, isDaemon)
    );
  }
  
  public static ExecutorService newSingleThreadExecutor(final String name) {
    return newSingleThreadExecutor(name, false);
  }
  
  public static ExecutorService newSingleThreadExecutor(final String name,
      boolean isDaemon) {
  
    return Executors.newSingleThreadExecutor(
      createFactory(name, isDaemon)
    );
  }
  
  public static ThreadFactory createFactory(final String name) {
    return createFactory(name, false);
  }
  
  public static ThreadFactory createFactory(final String name, 
      final boolean daemon) {
    
    return createFactory(name, daemon, false);
  }
  
  public static ThreadFactory createFactory(final String name, 
      final boolean daemon,
      final boolean appendId) {

    // Without a suffix every thread from this factory gets the same name.
    if (!appendId) {
      
      return new ThreadFactory() {
        
        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r);
          // Daemon threads do not keep the JVM running once all other threads end.
          t.setDaemon(daemon);
          t.setName(name);
          return t;
        }
      };
    }
    else {
      
      return new ThreadFactory() {
      
        // Counter for each factory, starting at 1; getAndIncrement gives each new thread its own
        // suffix even when threads are created concurrently.
        private final AtomicInteger id = new AtomicInteger(1);
        
        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r);
          t.setDaemon(daemon);
          t.setName(name + "-" + id.getAndIncrement());
          return t;
        }
      };                           
    }
  }
}
