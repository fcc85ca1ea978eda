package com.dalbelix.bloxweb;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.dalbelix.bloxweb.util.LogLayout;
import com.dalbelix.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;

/**
 * Root logger set up, and logging of messages framed by a titled header and footer:
 *
 * <pre>
 * /------------------------------ title ------------------------------\
 * message
 * \------------------------------ title ------------------------------/
 * </pre>
 */
public class LogUtils
{
  private static final int WIDTH = 110;

  /**
   * Default logging before any configuration is read: UTC timestamps, no elapsed time.
   */
  public static void setUpRootLogger()
  {
    setUpRootLogger(null, false, false);
  }

  public static void setUpRootLogger(String timeZone, boolean logElapsed)
  {
    setUpRootLogger(timeZone, logElapsed, false);
  }

  /**
   * Replaces the appenders of the root logger by one that writes to standard error with a
   * LogLayout, and sets the root level to INFO. Under systemd the layout leaves out the timestamp.
   */
  public static void setUpRootLogger(String timeZone, boolean logElapsed, boolean inSystemD)
  {
    org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
    root.removeAllAppenders();
    root.addAppender(new ConsoleAppender(
        new LogLayout(getTimeZone(timeZone), logElapsed, inSystemD),
        ConsoleAppender.SYSTEM_ERR));
    root.setLevel(Level.INFO);
  }

  /**
   * UTC when no zone is named.
   */
  public static TimeZone getTimeZone(String id)
  {
    if (id == null || id.trim().isEmpty())
    {
      return TimeZone.getTimeZone("UTC");
    }
    return TimeZone.getTimeZone(id.trim());
  }

  public static String padRight(int width, char c, String s)
  {
    StringBuilder sb = new StringBuilder(s);
    while (sb.length() < width)
    {
      sb.append(c);
    }
    return sb.toString();
  }

  public static void logMessage(Logger log, String title, String message)
  {
    logMessage(log, title, message, Level.INFO);
  }

  public static void logMessage(Logger log, String title, InputStream message)
    throws IOException
  {
    logMessage(log, title, new String(ByteStreams.toByteArray(message), Charsets.UTF_8));
  }

  /**
   * Logs header, message and footer as one entry, so that entries of other threads cannot come in
   * between. The message is cut to the configured max_log_message_length.
   */
  public static void logMessage(Logger log, String title, String message, Level level)
  {
    StringBuilder sb = new StringBuilder();
    sb.append('\n');
    logHeader(title, sb);
    int max = GlobalConfig.getMaxLogMessageLength();
    if (message == null)
    {
      message = "";
    }
    if (max >= 0 && message.length() > max)
    {
      sb.append(message, 0, max);
      sb.append("... (" + (message.length() - max) + " more characters)");
    }
    else
    {
      sb.append(message);
    }
    if (sb.charAt(sb.length() - 1) != '\n')
    {
      sb.append('\n');
    }
    logFooter(title, sb);
    log.log(level, withoutLastNewline(sb));
  }

  public static void logHeader(Logger log, String title, Level level)
  {
    StringBuilder sb = new StringBuilder();
    logHeader(title, sb);
    log.log(level, withoutLastNewline(sb));
  }

  public static void logFooter(Logger log, String title, Level level)
  {
    StringBuilder sb = new StringBuilder();
    logFooter(title, sb);
    log.log(level, withoutLastNewline(sb));
  }

  public static void logHeader(String title, StringBuilder log)
  {
    frame('/', title, '\\', log);
  }

  public static void logFooter(String title, StringBuilder log)
  {
    frame('\\', title, '/', log);
  }

  /** The layout ends every entry with a line break of its own. */
  private static String withoutLastNewline(StringBuilder sb)
  {
    return sb.substring(0, sb.length() - 1);
  }

  private static void frame(char left, String title, char right, StringBuilder log)
  {
    final int titlePadding = (WIDTH - title.length()) / 2;
    final int bottomPadding = WIDTH - titlePadding - title.length();
    log.append(left);
    for (int i = 0; i < titlePadding; i++)
      log.append('-');
    log.append(' ').append(title).append(' ');
    for (int i = 0; i < bottomPadding; i++)
      log.append('-');
    log.append(right).append('\n');
  }
}
