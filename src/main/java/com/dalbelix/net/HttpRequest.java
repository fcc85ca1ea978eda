package com.dalbelix.net;

/**
 * Read side of an HTTP request, built on InternetMessage's headers and body. It adds the method,
 * the URI, query parameters and request attributes. InternetMessages.wrap returns the
 * servlet-backed implementation.
 */
public interface HttpRequest extends InternetMessage
{
  /**
   * Returns the request method for the associated http request.
   * 
   * @return the http request method
   */
  public HttpMethod getMethod();
  
  /**
   * Returns the request URI for the associated http request.
   * 
   * @return the http request URI
   */
  public String getRequestURI();
  
  /**
   * Returns the full request URI for the associated http request.
   * The full request URI consists of the request URI and the query
   * string.
   * 
   * @return the full HTTP request URI.
   */
  public String getFullRequestURI();
  
  /**
   * An iterable list of all parameter names specified as part of
   * the request.
   * 
   * @return the names of all parameters in the associated http request
   */
  public Iterable<String> getParameterNames();

  /**
   * Returns the value for the given parameter name string.  If there
   * could be multiple values for a given parameter then clients should
   * instead use the method provided by {@link #getParameterValues(String)}
   * method. 
   * 
   * @param name the parameter name
   * @return the value for the parameter                                        
   */
  public String getParameterValue(String name);

  /**
   * Returns all set values for the given parameter name.
   * 
   * @param name the parameter name
   * @return all the values for the parameter
   */
  public Iterable<String> getParameterValues(String name);
  
  /**
   * Returns an Iterable over the names of all the attributes
   * present in this request.
   * 
   * @return the names of all the attributes in this request.
   */
  public Iterable<String> getAttributeNames();

  /**
   * Returns the value of a request specific attribute which
   * has the given name
   * 
   * @param name the name of the attribute to get the value for
   * @return the object value for the attribute with the given name
   */
  public Object getAttributeValue(String name);
}
