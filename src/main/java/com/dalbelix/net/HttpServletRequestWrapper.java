/*
 * Adapts a servlet request to the HttpRequest and InternetMessage interfaces by delegating each
 * read to the wrapped request. Only the HTTP method is resolved and kept at construction. Every
 * other getter reads the servlet request at call time, and the three write operations throw
 * UnsupportedOperationException, so the wrapper is read-only.
 */
package com.dalbelix.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestWrapper implements HttpRequest
{
  // ************************************************************************
  // CONSTRUCTOR
  // ************************************************************************

  public HttpServletRequestWrapper(HttpServletRequest req)
  {
    this._req = req;
    // Resolved once here, so getMethod returns the same value without consulting the servlet
    // request again.
    this._method = HttpMethod.valueOf(_req.getMethod());
  }

  // ************************************************************************
  // PUBLIC METHODS
  // ************************************************************************
  
  @Override
  public HttpMethod getMethod()
  {
    return _method;
  }

  @Override
  public String getRequestURI()
  {
    return _req.getRequestURI();
  }

  @Override
  public String getFullRequestURI()
  {
    String uri = _req.getRequestURI();
    String query = _req.getQueryString();
    if (query != null) {
      // For request URI "/a/b" and query "x=1" this yields "/a/b?x=1". With no query string the
      // servlet API returns null, and the URI comes back without a "?".
      uri += "?" + query;
    }
    return uri;
  }

  @Override
  public Iterable<String> getParameterNames()
  {
    // Collections.list copies the enumeration into a new list, so the result is a snapshot that
    // can be iterated more than once.
    return Collections.list(_req.getParameterNames());
  }

  @Override
  public String getParameterValue(String name)
  {
    return _req.getParameter(name);
  }

  @Override
  public Iterable<String> getParameterValues(String name)
  {
    String[] values = _req.getParameterValues(name);
    // The servlet API returns null for an absent parameter, and that case becomes an empty list so
    // callers can iterate without a null check.
    return values == null ? Collections.<String>emptyList() : Arrays.asList(values);
  }

  @Override
  public Object getAttributeValue(String name)
  {
    return _req.getAttribute(name);
  }

  @Override
  public Iterable<String> getAttributeNames()
  {
    return Collections.list(_req.getAttributeNames());
  }

  @Override
  public Iterable<String> getHeaderNames()
  {
    return Collections.list(_req.getHeaderNames());
  }

  @Override
  public String getHeaderValue(String name)
  {
    return _req.getHeader(name);
  }

  @Override
  public Iterable<String> getHeaderValues(String name)
  {
    return Collections.list(_req.getHeaders(name));
  }

  @Override
  public void addHeader(String name, String value)
  {
    throw new UnsupportedOperationException("output not supported on request");
  }

  @Override
  public void setContentType(String contentType)
  {
    throw new UnsupportedOperationException("output not supported on request");
  }
  
  @Override
  public String getContentType()
  {
    return _req.getContentType();
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    return _req.getInputStream();
  }

  @Override
  public OutputStream getOutputStream()
  {
    throw new UnsupportedOperationException("output not supported on request");
  }

  // ************************************************************************
  // PRIVATE FIELDS
  // ************************************************************************
  
  private final HttpServletRequest _req;
  private final HttpMethod _method;
}
