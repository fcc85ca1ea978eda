/*
 * Writes strings, characters or whole input streams straight to standard output.
 */
package com.dalbelix.bloxweb;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple log that writes to standard output.
 */
@Deprecated
public class Log
{
  public void append(String message) {
    System.out.print(message);
  }
  public void append(char c) {
    System.out.print(c);
  }
  public void append(InputStream is) throws IOException {
    byte[] buffer = new byte[1024];
    int read = 0;
    // Copies in 1024-byte chunks until read returns -1 at end of stream.
    while((read = is.read(buffer)) > 0) {
      System.out.write(buffer, 0, read);
    }
  }
  public void flush() {
    System.out.flush();
  }
}
