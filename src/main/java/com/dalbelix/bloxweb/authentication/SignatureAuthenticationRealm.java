/*
 * Authenticates a request from its headers by rebuilding the string the client signed and handing
 * it to the mechanism's verify, together with the user, algorithm and signature taken from the
 * Authorization header. Before that it checks that the configured required headers are present
 * and, when a skew is set, that the Date header lies within that many milliseconds of now. Headers
 * whose names match any configured pattern are added to the string in sorted lowercase order. The
 * header map is read with lowercase keys plus special keys for method, path and query string.
 */
package com.dalbelix.bloxweb.authentication;

import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

public class SignatureAuthenticationRealm implements AuthenticationRealm
{
  protected final Logger _logger;
  protected final SignatureAuthenticationMechanism _mechanism;
  protected final Set<Pattern> _headerPatterns;
  protected final Set<String> _requiredHeaders;
  /**
   * Zero, the default, turns the time-skew check off.
   */
  protected long _maxRequestTimeSkew;        // in ms
  private final ConcurrentMap<String, String> _attributes =
      new ConcurrentHashMap<String, String>();

  // pattern to find folded lines
  private static final Pattern unfoldPattern =
      Pattern.compile("[\\s]*\\n[\\s]*");

  // HTTP date format patterns
  private static final String PATTERN_ASCTIME = "EEE MMM d HH:mm:ss yyyy";
  private static final String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss zzz";
  private static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

  private final String _name;

  @Override
  public String getAttribute(String key)
  {
    return _attributes.get(key);
  }

  public SignatureAuthenticationRealm(String name,
      SignatureAuthenticationMechanism m)
  {
    _name = name;
    _logger = SystemDLogger.getLogger("BloxWebAuth-SignatureRealm");
    _mechanism = m;
    _headerPatterns = new HashSet<Pattern>();
    _requiredHeaders = new HashSet<String>();
  }

  @Override
  public void setAttribute(String name, String value)
  {
    // Known names also change behaviour; every name, known or not, is stored as given.
    if (name.equals("header_regex"))
      _headerPatterns.add(Pattern.compile(value, Pattern.CASE_INSENSITIVE));
    else if (name.equals("required_header"))
      _requiredHeaders.add(value);
    else if (name.equals("max_request_time_skew"))
      _maxRequestTimeSkew = Long.parseLong(value);
    else if (name.equals("required_headers"))
    {
      // override individual headers with space-separated list
      _requiredHeaders.clear();
      // For example " date digest " gives the set {date, digest}; later required_header entries
      // still add to it.
      String[] headers = value.trim().split("\\s+");
      for (String header : headers)
        _requiredHeaders.add(header);
    }

    _attributes.put(name, value);
  }

  /**
   * Static, so every instance returns the same map.
   */
  protected static final Map<String, String> _supportedAttributes =
      new ConcurrentHashMap<String, String>();
  static
  {
    _supportedAttributes.put("header_regex", "TODO");
    _supportedAttributes.put("required_header", "TODO");
    _supportedAttributes.put("required_headers", "TODO");
    _supportedAttributes.put("max_request_time_skew", "TODO");
  }

  @Override
  public Map<String, String> getSupportedAttributes()
  {
    return _supportedAttributes;
  }

  @Override
  public boolean authenticate(Map<String, String> request_headers)
  {
    if (!verifyParameters(request_headers))
      return false;

    // validate request time skew
    if (!verifyTimeSkew(request_headers))
      return false;

    // split Authorization-header
    String[] u = request_headers.get("authorization").split(":", 3);
    if (u.length < 3)
      return false;

    // collect canonical headers
    Set<String> sortedHeaders = new TreeSet<String>();
    Map<String, String> headerValues = new HashMap<String, String>();
    // A header matched by several patterns is added only once, since both collections are keyed by
    // its lowercase name.
    for (Pattern header_pattern : _headerPatterns)
    {
      for (String header : request_headers.keySet())
      {
        if (header_pattern.matcher(header).matches())
        {
          // gather name-value pairs from relevant headers
          String lc_header = header.toLowerCase(Locale.ENGLISH);
          String value = request_headers.get(header);
          sortedHeaders.add(lc_header);
          // strip whitespace (include newlines!) when header spans multiple
          // lines
          headerValues.put(lc_header, unfoldPattern.matcher(value).replaceAll(" "));
        }
      }
    }

    // canonical string: METHOD\n, DIGEST-Header\n, Content-Type\n, Date
    StringBuilder s = new StringBuilder();
    // The fixed fields come first in this order; an absent digest, content-type or date leaves an
    // empty line, so field positions never shift.
    s.append(request_headers.get("( METHOD )")).append("\n");
    s.append(request_headers.containsKey("digest") ? request_headers.get("digest")
        : "").append("\n");
    s.append(request_headers.containsKey("content-type") ? request_headers.get("content-type")
        : "").append("\n");
    s.append(request_headers.containsKey("date") ? request_headers.get("date")
        : "");

    // Each selected header adds a line name:value in sorted name order.
    for (String header : sortedHeaders)
    {
      s.append("\n");
      s.append(header + ":");
      s.append(headerValues.get(header));
    }

    // end with path+query string
    s.append("\n");
    s.append(request_headers.get("( URI )"));
    if (request_headers.containsKey("( QUERY STRING )"))
    {
      s.append("?");
      s.append(request_headers.get("( QUERY STRING )"));
    }

    // The user and algorithm are appended last, so the signature also covers the claimed identity
    // and algorithm.
    s.append("\n");
    s.append(u[0]).append("\n");
    s.append(u[1]);

    return _mechanism.verify(u[0], u[1], u[2], s.toString());
  }

  protected final boolean verifyParameters(Map<String, String> request_headers)
  {
    // Header keys are expected in lowercase: authorization is looked up as is, and each required
    // name is lowercased before the lookup.
    if (!request_headers.containsKey("authorization"))
      return false;

    // verify that all required headers have been provided
    for (String header : _requiredHeaders)
    {
      if (!request_headers.containsKey(header.toLowerCase(Locale.ENGLISH)))
      {
        _logger.warn("missing required header '" + header + "'");
        return false;
      }
    }

    return true;
  }

  /**
   * One formatter per thread per pattern, since SimpleDateFormat keeps mutable state and must not
   * be shared across threads.
   */
  private static final ThreadLocal<DateFormat> FORMATTER_ASCTIME =
      new ThreadLocal<DateFormat>()
      {
        @Override
        protected DateFormat initialValue()
        {
          return new SimpleDateFormat(PATTERN_ASCTIME, Locale.ENGLISH);
        }
      };

  private static final ThreadLocal<DateFormat> FORMATTER_RFC1036 =
      new ThreadLocal<DateFormat>()
      {
        @Override
        protected DateFormat initialValue()
        {
          return new SimpleDateFormat(PATTERN_RFC1036, Locale.ENGLISH);
        }
      };

  private static final ThreadLocal<DateFormat> FORMATTER_RFC1123 =
      new ThreadLocal<DateFormat>()
      {
        @Override
        protected DateFormat initialValue()
        {
          return new SimpleDateFormat(PATTERN_RFC1123, Locale.ENGLISH);
        }
      };

  protected final boolean verifyTimeSkew(Map<String, String> request_headers)
  {
    String date = request_headers.get("date");
    // A request without a Date header passes this check, as does any request when skew is zero.
    if (_maxRequestTimeSkew == 0 || date == null)
      return true;

    Date a = null;
    Date b = new Date();

    // try to parse as RFC1123, RFC1036, asctime format
    try
    {
      // Formats are tried in the order RFC 1123, RFC 1036, asctime; the first that parses wins.
      a = FORMATTER_RFC1123.get().parse(date);
    }
    catch (ParseException e)
    {
      // do nothing, swallow exception
    }

    if (a == null)
    {
      try
      {
        a = FORMATTER_RFC1036.get().parse(date);
      }
      catch (ParseException e)
      {
        // do nothing, swallow exception
      }
    }

    if (a == null)
    {
      try
      {
        a = FORMATTER_ASCTIME.get().parse(date);
      }
      catch (ParseException e)
      {
        // do nothing, swallow exception
      }
    }

    if (a == null)
    {
      // all formatters failed
      return false;
    }

    // With a skew of 300000 and now at T, a date before T minus 300000 or after T plus 300000 is
    // rejected; dates exactly at either bound pass.
    if (b.getTime() - _maxRequestTimeSkew > a.getTime())
      return false;

    if (b.getTime() + _maxRequestTimeSkew < a.getTime())
      return false;

    return true;
  }

  @Override
  public String getRealmName()
  {
    return _name;
  }

  @Override
  public AuthenticationMechanism getMechanism()
  {
    return _mechanism;
  }
}
