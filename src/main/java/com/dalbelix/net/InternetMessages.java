package com.dalbelix.net;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for working with internet messages.
 */
public class InternetMessages
{
  /**
   * Returns a new wrapper on each call; the request method is read immediately.
   */
  public static HttpRequest wrap(HttpServletRequest req)
  {
    return new HttpServletRequestWrapper(req);
  }
}
