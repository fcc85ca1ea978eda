/*
 * Adds CORS response headers. addHeaders applies a configured rule whose allowed origins are glob
 * patterns, and addHeadersForLocalhost echoes the request's own values for local origins. On
 * OPTIONS preflights both also add the allowed methods and headers.
 */
package com.dalbelix.bloxweb;

import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.bloxweb.util.GlobMatcher;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class CORSSupport
{
  public static void addHeaders(Specification.CORSRule rule,
    HttpServletRequest req, HttpServletResponse httpServletResponse)
  {
    // With no rule or no Origin header, nothing is added.
    if (rule == null)
      return;

    String originReq = req.getHeader("Origin");
    String method = req.getMethod();

    if (originReq == null)
      return;

    // Allow-Origin echoes the request origin only on a match, while the credentials header below
    // is added whenever a rule and an Origin are present.
    if (isOriginAllowed(rule.getAllowedOriginList(), originReq))
    {
      httpServletResponse.addHeader("Access-Control-Allow-Origin", originReq);
    }

    // allow credentials such as cookies
    httpServletResponse.addHeader("Access-Control-Allow-Credentials", "true");

    if (method.equals("OPTIONS"))
    {
      // The methods and headers lists are joined with ", " and sent only when non-empty, e.g. GET
      // and POST give "GET, POST".
      if (rule.getAllowedMethodCount() > 0)
      {
        httpServletResponse.addHeader("Access-Control-Allow-Methods", 
          StringUtils.join(rule.getAllowedMethodList(), ", "));
      }

      if (rule.getAllowedHeaderCount() > 0)
      {
        httpServletResponse.addHeader("Access-Control-Allow-Headers", 
          StringUtils.join(rule.getAllowedHeaderList(), ", "));
      }
    }
  }

  /**
    * @param allowedOriginList glob patterns of allowed origins
    * @return whether the origin matches one of the allowed patterns
    */
  public static boolean isOriginAllowed(List<String> allowedOriginList, 
      String origin)
  {
    // The first matching pattern returns true; an empty list allows no origin.
    for (String allowedOrigin : allowedOriginList)
    {
      if (isOriginAllowed(allowedOrigin, origin))
        return true;
    }

    return false;
  }

  public static boolean isOriginAllowed(String allowedOrigin, String origin)
  {
    return GlobMatcher.matches(allowedOrigin, origin);
  }

  public static void addHeadersForLocalhost(HttpServletRequest req, 
      HttpServletResponse httpServletResponse)
  {
    String originReq = req.getHeader("Origin");
    String method = req.getMethod();

    // The origin and the requested headers are echoed back unchanged, and the methods are a fixed
    // list, with no rule consulted.
    httpServletResponse.addHeader("Access-Control-Allow-Origin", originReq);
    httpServletResponse.addHeader("Access-Control-Allow-Credentials", "true");

    if (method.equals("OPTIONS"))
    {
      httpServletResponse.addHeader("Access-Control-Allow-Methods", 
          "PUT, GET, POST, DELETE, PATCH");
      httpServletResponse.addHeader("Access-Control-Allow-Headers", 
          req.getHeader("Access-Control-Request-Headers"));
    }
  }
}
