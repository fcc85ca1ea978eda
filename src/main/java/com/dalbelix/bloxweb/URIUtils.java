package com.dalbelix.bloxweb;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.client.HttpExchange;

/**
 * Utility class for dealing with resources
 */
public class URIUtils {

   /**
    * Extract the part of the path that lays after a given prefix.
    */
   public static String[] getResourcePath(String path, String resource) {
      String[] splits = clean(path).split(clean(resource));

      // A path equal to the resource splits into only empty strings. Java drops these, leaving
      // length 0.
      if (splits.length == 0) {
        // if requesting exactly the resource root URI (i.e. /lb/foo/*) return
        // zero length resource path
        return new String[0];
      } else {
         String pathNoPrefix = splits[splits.length - 1];
         return pathNoPrefix.split("/");
      }
   }

  public static String getResourcePathAsString(String path, String resource) {
    String[] splits = clean(path).split(clean(resource));

    if (splits.length == 0) {
      return "";
    } else {
      String pathNoPrefix = splits[splits.length - 1];
      // Example: "a/b/" becomes "a/b". Only one trailing slash is removed.
      if (pathNoPrefix.endsWith("/")) {
        return pathNoPrefix.substring(0, pathNoPrefix.length() - 1);
      }

      return pathNoPrefix;
    }
  }

  /**
   * Clean a uri path for processing by {@link #getResourcePath} by stripping
   * trailing * and ensuring a trailing /
   */
  public static String clean(String path) {
    // path must be non-empty, or charAt throws.
    int last = path.length() - 1;

    if (path.charAt(last) == '*') {
      // The post-decrement keeps last pointing at the new final character.
      path = path.substring(0, last--);
    }

    if (path.charAt(last) != '/') {
      path = path + "/";
    }

    return path;
  }

  /**
   * Set the url on a given http exchange
   * @param httpExchange exchange to set the url on
   * @param url url to set
   */
  public static HttpExchange setURL(HttpExchange httpExchange, String url) {

    try {
      URI uri = new URI(url);

      // scheme and authority must be absent (docs says cannot be used with
      // setRequestURI method)
      if (uri.isAbsolute()) {
         httpExchange.setURL(uri.toString());
      } else {
        // A relative URI carries no authority; the exchange's address supplies the host.
        httpExchange.setRequestURI(uri.toString());
      }
      return httpExchange;
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Add parameters to a url.
   *
   * @param url - Base url
   * @param parameters - Parameter map to append
   * @return A new url with parameter attached
   */
  public static String addParameters(String url, Map<String, String> parameters) {
    // Check if we have params already
    String postfix = url.contains("?") ? "&" : "?";
    StringBuilder urlSb = new StringBuilder(url);

    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      // Keys and values are appended as given, without URL encoding. Example: "/p?a=1" plus {b=2}
      // gives "/p?a=1&b=2".
      urlSb.append(postfix).append(key).append("=").append(value);
      postfix = "&";
    }

    return urlSb.toString();
  }

  /**
   * Removes a named parameter from a url
   */
  public static String removeParameter(String url, String param) {
    // There are three cases:
    //  - "param=value" is the first param(no '&'), 
    //    then (value&) or (value end) will be replaced
    //    a=b&x=y&z=w => x=y&z=w
    //  - "param=value" is the last param (no '&'), then (&value)
    //    will be replaced.
    //    a=b&x=y&z=w => a=b&x=y
    //  - "param=value" is in middle
    //    then &value
    //    a=b&x=y&z=w => a=b&z=w
    // Combine 3 cases into one:
    //  param => (&param=value|param=value[&|$])
    return url.replaceAll("(&"+param+"=[^&]*|(?<=^|\\?)"+param+"=[^&]*?(&|$))","");
  }

  /**
   * Interpret a param string and return a boolean.
   * Default value = true
   * If param == null, return default value
   *         param == "false" or param == "0", return false.
   *         otherwise, return default value (true)
   */
  public static boolean getBooleanDefaultTrue(String s) {
    // The comparison is case-insensitive, so "FALSE" also yields false.
    if (s != null) {
      // Normalize string
      s = s.toLowerCase();
      if (s.equals("false") || s.equals("0")) {
        return false;
      }
    }
    // Default:
    return true;
  }

  /**
   * Interpret a param string and return a boolean.
   * Default value = false
   * If param == null, return default value
   *         param == "true" or param == "1", return true.
   *         otherwise, return default value (false)
   */
  public static boolean getBooleanDefaultFalse(String s) {
    if (s != null) {
      // Normalize string
      s = s.toLowerCase();
      if (s.equals("true") || s.equals("1")) {
        return true;
      }
    }
    // Default
    return false;
  }

  /*
   * TODO: remove duplcated logic of the following two getBoolean functions
   */
  public static boolean getBoolean(String s, boolean isDefaultTrue) {
    return isDefaultTrue ? getBooleanDefaultTrue(s) : getBooleanDefaultFalse(s);
  }

  /**
   * Interpret a param string and return a boolean.
   * @return Optional boolean if s is a valid boolean entry; otherwise,
   * Optional.empty()
   */
  public static Optional<Boolean> getBoolean(String s) {
    // Unlike the defaulting variants, unrecognised strings stay distinguishable from false.
    if (s == null) {
      return Optional.empty();
    }
    // Normalize string
    s = s.toLowerCase();
    if (s.equals("true") || s.equals("1")) {
      return Optional.of(true);
    } else if (s.equals("false") || s.equals("0")) {
      return Optional.of(false);
    } else {
      return Optional.empty();
    }
  }

  /**
   * Parses a comma separated string parameter into a list of values.
   * Returns an empty list if the parameter is null or empty
   */
  public static List<String> parseCommaSeparatedParam(String paramValue) {
    if (paramValue == null || paramValue.length() == 0) {
      return new ArrayList<String>();
    }

    // Trailing empty values are dropped: "a,,b," gives ["a", "", "b"]. The list is fixed-size here
    // but mutable in the empty case.
    return Arrays.asList(paramValue.split(","));
  }
}
