/*
 * Checks that LoggingOutputStream turns written text into one log call per line at the given
 * level. A dynamic proxy implements Logger, records the message of every log call made at WARN,
 * and returns null for every call.
 */
package com.dalbelix.bloxweb.util;

import static org.junit.Assert.assertEquals;

import com.dalbelix.common.logging.Logger;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.Test;

public class LoggingOutputStreamTest
{
  /** Piped process output and relation printouts become one log entry per line. */
  @Test
  public void logsOneEntryPerLineAndTheRestOnClose()
  {
    final List<String> logged = new ArrayList<String>();
    Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
        new Class<?>[] { Logger.class }, (proxy, method, args) -> {
          if (method.getName().equals("log") && args[0] == Level.WARN)
            logged.add((String) args[1]);
          return null;
        });

    PrintWriter out = new PrintWriter(new LoggingOutputStream(logger, Level.WARN));
    // Both "\r\n" and "\n" end a line, the blank line gives an empty entry, and "last", which has
    // no line end, is logged only by close.
    out.print("first\r\nsecond\n\nlast");
    out.close();

    assertEquals(Arrays.asList("first", "second", "", "last"), logged);
  }
}
