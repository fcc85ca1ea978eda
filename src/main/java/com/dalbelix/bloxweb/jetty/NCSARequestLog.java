package com.dalbelix.bloxweb.jetty;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * Jetty's NCSA access log, with an optional prefix put in front of every line: it marks the
 * access-log lines when they share a stream (standard error, the system log) with other output.
 * The server writes the line of a service request while the request is still suspended, where
 * Jetty's log puts "Async" in place of the status: the response's status goes there instead.
 */
public class NCSARequestLog extends org.eclipse.jetty.server.NCSARequestLog
{
  private String _prefix;
  private final ThreadLocal<Integer> _status = new ThreadLocal<Integer>();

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
  public void log(Request request, Response response)
  {
    _status.set(response.getStatus());
    try
    {
      super.log(request, response);
    }
    finally
    {
      _status.remove();
    }
  }

  @Override
  protected void write(String requestEntry) throws IOException
  {
    // the status follows the quoted request line
    int at = requestEntry.indexOf("\" Async ");
    if (at >= 0 && _status.get() != null)
      requestEntry = requestEntry.substring(0, at) + "\" " + _status.get()
          + requestEntry.substring(at + "\" Async".length());
    super.write(_prefix == null ? requestEntry : _prefix + ": " + requestEntry);
  }
}
