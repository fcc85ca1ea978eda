package com.dalbelix.bloxweb.util;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * ISO 8601 time stamps with milliseconds and the zone offset, e.g. 2016-05-01T13:02:03.004+00:00.
 */
public class TimeUtils
{
  private static final String ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

  public static final FastDateFormat ISO8601_UTC = getFormat(TimeZone.getTimeZone("UTC"));

  public static FastDateFormat getFormat(TimeZone zone)
  {
    return FastDateFormat.getInstance(ISO8601_PATTERN, zone);
  }

  /**
   * In the local time zone of the process.
   */
  public static String format(Date date)
  {
    return getFormat(TimeZone.getDefault()).format(date);
  }

  public static String formatUTC(Date date)
  {
    return ISO8601_UTC.format(date);
  }

  /**
   * Hours, minutes, seconds and milliseconds, e.g. 3500 gives 0:00:03.500.
   */
  public static String formatDuration(long millis)
  {
    return DurationFormatUtils.formatDurationHMS(millis);
  }
}
