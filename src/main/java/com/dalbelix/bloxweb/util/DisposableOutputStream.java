/*
 * Wraps an output stream so writes and flushes go straight through, while each subclass decides
 * whether close reaches the wrapped stream. The two factories cover both choices: one ignores
 * close and one closes the stream it was given. A wrapper that ignores close lets shared streams
 * such as System.out be handed to code that closes whatever it writes to.
 */
package com.dalbelix.bloxweb.util;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DisposableOutputStream extends OutputStream {

  /**
   * Target of every forwarded write and flush, set once by the constructor.
   */
  private OutputStream _out = null;

  public DisposableOutputStream(OutputStream out) {
    _out = out;
  }

  @Override
  public void write(int b) throws IOException {
    _out.write(b);
  }
  
  @Override
  public void flush() throws IOException {
    _out.flush();
  }
  
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // Forwarding the whole range in one call avoids OutputStream's default loop, which writes one
    // byte at a time; write(byte[]) reaches here through that base method.
    _out.write(b, off, len);
  }

  @Override
  public abstract void close() throws IOException;
  
  /**
   * Writes and flushes still reach out, but close does nothing, so out stays open after the
   * wrapper is closed.
   */
  public static DisposableOutputStream dontCloseOnDispose(OutputStream out) {
    return new DisposableOutputStream(out) {
      @Override
      public void close() {} // don't close
    };
  }
  
  public static DisposableOutputStream closeOnDispose(final OutputStream out) {
    return new DisposableOutputStream(out) {
      public void close() throws IOException {
        out.close();
      }
    };
  }
}
