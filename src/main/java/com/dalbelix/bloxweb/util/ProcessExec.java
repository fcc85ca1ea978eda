/*
 * Runs an external command, copies its standard output and error into caller streams, and returns
 * its exit code. Each call makes its own pool and submits one task. The task starts the process,
 * starts two copy threads, waits for the process and then for both copies, and flushes the
 * targets. The calling thread waits on that task, with an optional timeout in seconds. The shorter
 * overloads wrap their streams so they are not closed and turn any failure into exit code 1.
 */
package com.dalbelix.bloxweb.util;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProcessExec {
  
  private static Logger _logger = SystemDLogger.getLogger("ProcessExec");
  
  /**
   * Prints the command's output to the console and waits with no time limit; any exception gives
   * 1.
   */
  public static int exec(String ... commands) {
    try {
      return exec(false, -1, false,
          DisposableOutputStream.dontCloseOnDispose(System.out), 
          DisposableOutputStream.dontCloseOnDispose(System.err), commands);
    }
    catch (Exception e) {
      return 1;
    }
  }
  
  public static int execSilent(String ... commands) {
    try {
      return exec(true, -1, false, 
        DisposableOutputStream.dontCloseOnDispose(System.out), 
        DisposableOutputStream.dontCloseOnDispose(System.err), commands);
    }
    catch (Exception e) {
      return 1;
    }
  }
  
  /**
   * Both streams are wrapped so that the close a Forward performs at end of output leaves them
   * open.
   */
  public static int exec(OutputStream out, OutputStream err,
      String ... commands) {
    try {
      return exec(true, -1, false, 
          DisposableOutputStream.dontCloseOnDispose(out), 
          DisposableOutputStream.dontCloseOnDispose(err), commands);
    }
    catch (Exception e) {
      return 1;
    }
  }
  
  /**
   * Not silent, so a timeout comes back as TimeoutException and other failures as
   * RuntimeException.
   */
  public static int exec(long timeout, boolean destroyProcessOnTimeout,
    DisposableOutputStream out, DisposableOutputStream err, String ... commands) 
      throws TimeoutException, Exception {
    return exec(false, timeout, destroyProcessOnTimeout, out, err, commands);
  }
  
  /**
   * timeout is in seconds, and -1 means wait with no limit. Streams passed here without a
   * non-closing wrapper are closed once the process's output ends.
   */
  public static int exec(boolean silent, long timeout, 
      boolean destroyProcessOnTimeout, OutputStream out, OutputStream err,
      String ... commands) throws TimeoutException {

    // Returned on silent failures, including a timeout, since no exit code was received.
    int ret = 1;

    // A new pool for each call, shut down in finally. shutdown does not interrupt the running
    // task, so after a timeout without destroy the process and its copy threads keep running.
    ListeningExecutorService pool = 
        MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(10));

    ListenableFuture<Integer> future = null;

    DestroyableCallable<Integer> runExec = null;
    try {
      runExec = new DestroyableCallable<Integer>() {
        // Kept in a field so destroy, called from the waiting thread, can reach the process that
        // call started.
        Process process;
        public Integer call() throws IOException {
          
          // The array form runs commands[0] directly, with the other elements as its arguments and
          // no shell.
          process = Runtime.getRuntime().exec(commands);
          
          Thread outThread = null;
          Thread errThread = null;
          // Both pipes are drained on their own threads while the process runs, so the child does
          // not block on a full pipe buffer.
          Forward outFow = new Forward(process.getInputStream(), out);
          Forward errFow = new Forward(process.getErrorStream(), err);

          try {
            outThread = new Thread(outFow);
            outThread.start();
            errThread = new Thread(errFow);
            errThread.start();
            process.waitFor();
            // The copy threads are joined after waitFor, so every byte of output is copied before
            // the flush below.
            outThread.join();
            errThread.join();
          }
          catch (InterruptedException e) {
            _logger.error("Process was interrupted", e);
          }
          finally {
            if (out != null)
              out.flush();
            if (err != null)
              err.flush();
          }
          return process.exitValue();
        }
        public void destroy() {
          if (process != null)
            process.destroy();
        }
      };

      future = pool.submit(runExec);

      if (timeout != -1)
        ret = future.get(timeout, TimeUnit.SECONDS);
      else
        ret = future.get();
    }
    catch (TimeoutException e) {

      // The process is killed only when the caller asked for it.
      if (destroyProcessOnTimeout && runExec != null)
        runExec.destroy();
      if (silent)
        return ret;

      throw e;
    }
    catch (Exception e) {
      // Includes the ExecutionException that wraps an IOException when the command cannot be
      // started; only its message is kept in the new exception.
      if (silent)
        return ret;
      throw new RuntimeException("Error running Exc stm: " + e.getMessage());
    }
    finally {
      pool.shutdown();
    }

    return ret;
  }

  /**
   * Copies one stream to another in 1024-byte reads until end of input, then flushes and closes
   * the target. An error is printed and ends the copy.
   */
  static class Forward implements Runnable {
    private BufferedInputStream _in;
    private BufferedOutputStream _out;

    public Forward(InputStream in, OutputStream out) {
      _in = new BufferedInputStream(in);
      _out = new BufferedOutputStream(out);
    }

    public void run() {
      try {
        byte[] bytes = new byte[1024];
        int n = -1;
        while ((n = _in.read(bytes)) != -1) {
          _out.write(bytes, 0, n);
        }
        _out.flush();
        _out.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Lets the waiting thread stop the task's process after a timeout.
   */
  private static interface DestroyableCallable<A> extends Callable<A> {
    void destroy();
  }
}
