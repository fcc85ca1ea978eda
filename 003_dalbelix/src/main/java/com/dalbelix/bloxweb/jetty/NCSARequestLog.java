package com.dalbelix.bloxweb.jetty;

import java.io.IOException;

/**
 * Jetty's NCSA access log, with an optional prefix put in front of every line: it marks the
 * access-log lines when they share a stream (standard error, the system log) with other output.
 */
public class NCSARequestLog extends org.eclipse.jetty.server.NCSARequestLog
{
  private String _prefix;

  public NCSARequestLog()
  {
    super();
  }

  public NCSARequestLog(String filename)
  {
    super(filename);
  }

  public void setPrefix(String prefix)
  {
    _prefix = prefix;
  }

  public String getPrefix()
  {
    return _prefix;
  }

  @Override
  protected void write(String requestEntry) throws IOException
  {
    super.write(_prefix == null ? requestEntry : _prefix + ": " + requestEntry);
  }
}
