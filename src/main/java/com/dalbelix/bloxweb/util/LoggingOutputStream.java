package com.dalbelix.bloxweb.util;

import com.dalbelix.common.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;

/**
 * Writes what it is given to a logger, one log entry per line, at a fixed level. A last line
 * without a line break is logged on flush or close.
 */
public class LoggingOutputStream extends OutputStream
{
  private final Logger _logger;
  private final Level _level;
  private final ByteArrayOutputStream _line = new ByteArrayOutputStream();

  public LoggingOutputStream(Logger logger, Level level)
  {
    _logger = logger;
    _level = level;
  }

  @Override
  public synchronized void write(int b)
  {
    if (b == '\n')
    {
      logLine();
    }
    else
    {
      _line.write(b);
    }
  }

  @Override
  public synchronized void flush()
  {
    if (_line.size() > 0)
    {
      logLine();
    }
  }

  @Override
  public void close()
  {
    flush();
  }

  private void logLine()
  {
    String line = new String(_line.toByteArray(), StandardCharsets.UTF_8);
    _line.reset();
    if (line.endsWith("\r"))
    {
      line = line.substring(0, line.length() - 1);
    }
    _logger.log(_level, line);
  }
}
