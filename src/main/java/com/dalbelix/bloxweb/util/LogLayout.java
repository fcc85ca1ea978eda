/*
 * log4j layout that renders each event as one line: an optional timestamp, optional milliseconds
 * since the layout was built, the level, the logger name, " - ", then the message. Level and
 * logger name are padded to fixed widths so columns line up. In systemd mode the timestamp and the
 * level padding are left out. Throwables are never written here, and ignoresThrowable tells log4j
 * to print them itself.
 */
package com.dalbelix.bloxweb.util;

import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class LogLayout extends Layout
{
  private final FastDateFormat _dateFormat;
  /**
   * When true, format writes no timestamp and does not pad the level.
   */
  private final boolean _inSystemD;
  /**
   * Construction time in milliseconds, or -1 when startup tracking is off.
   */
  private final long _startup;
  
  public LogLayout(FastDateFormat dateFormat,
                     boolean trackStartup,
                     boolean inSystemD)
  {
    _dateFormat = dateFormat;
    _startup = trackStartup ? System.currentTimeMillis() : -1;
    _inSystemD = inSystemD;
  }
  
  public LogLayout()
  {
    this(TimeUtils.ISO8601_UTC, false, false);
  }
  
  public LogLayout(boolean trackStartup, boolean inSystemD)
  {
    this(TimeUtils.ISO8601_UTC, trackStartup, inSystemD);
  }
  
  public LogLayout(TimeZone zone)
  {
    this(TimeUtils.getFormat(zone), false, false);
  }
  
  public LogLayout(TimeZone zone,
                     boolean trackStartup,
                     boolean inSystemD)
  {
    this(TimeUtils.getFormat(zone), trackStartup, inSystemD);
  }
  
  public LogLayout(FastDateFormat dateFormat)
  {
    this(dateFormat, false, false);
  }

  public void activateOptions() {
  }

  @Override
  public boolean ignoresThrowable()
  {
    return true;
  }

  @Override
  public String format(LoggingEvent event)
  {
    // StringBuffer rather than StringBuilder because FastDateFormat appends into a StringBuffer.
    StringBuffer sb = new StringBuffer();
    
    if (!_inSystemD)
    {
      _dateFormat.format(event.timeStamp, sb);
    }
    
    if (_startup != -1)
    {
      sb.append(' ');
      // Elapsed milliseconds since construction, with a space on each side.
      sb.append(System.currentTimeMillis() - _startup);
      sb.append(' ');
    }
    
    String level = event.getLevel().toString();

    if (!_inSystemD)
    {
      // Right-aligns the level after one space: "INFO" has 4 characters, so SPACES[6 - 4] adds two
      // spaces; "ERROR" gets only the single space.
      if (level.length() < LEVEL_PADDING)
      {
        sb.append(SPACES[LEVEL_PADDING_PLUS - level.length()]);
      }
      else
      {
        sb.append(' ');
      }
    }
    
    sb.append(level);
    sb.append(' ');

    String loggerName = event.getLoggerName();
    
    sb.append(loggerName);
    // Pads the name on the right to 18 characters: "db" gets 16 spaces, and names of 18 characters
    // or more get none.
    if (loggerName.length() < CATEGORY_PADDING) 
    {
      sb.append(SPACES[CATEGORY_PADDING - loggerName.length()]);
    }
    
    sb.append(" - ");
    
    sb.append(event.getMessage());
    sb.append('\n');
    
    return sb.toString();
  }

  private static final int LEVEL_PADDING = 5;
  private static final int CATEGORY_PADDING = 18;
  private static final int LEVEL_PADDING_PLUS = LEVEL_PADDING + 1;

  /**
   * Entry n holds n spaces. The largest index used is 18, for an empty logger name.
   */
  static String [] SPACES = new String [] {
      "",
      " ",
      "  ",
      "   ",
      "    ",
      "     ",
      "      ",
      "       ",
      "        ",
      "         ",
      "          ",
      "           ",
      "            ",
      "             ",
      "              ",
      "               ",
      "                ",
      "                 ",
      "                  ",
      "                   "
  };
}
