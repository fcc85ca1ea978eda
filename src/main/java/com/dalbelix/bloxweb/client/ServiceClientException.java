/*
 * Exception for service client failures that can carry an HTTP status and response body text; a
 * status of -1 and a null content mean that none was given, and toString appends whichever of the
 * two is present.
 */
package com.dalbelix.bloxweb.client;

public class ServiceClientException extends Exception
{
  private static final long serialVersionUID = 1L;
  
  protected final int _status;
  protected final String _content;
  
  public ServiceClientException(String message)
  {
    this(message, -1, null);
  }
  
  public ServiceClientException(String message, int status)
  {
    this(message, status, null);
  }
  
  public ServiceClientException(String message, int status, String content)
  {
    super(message);
    _status = status;
    _content = content;
  }
  
  public ServiceClientException(String message, Throwable e)
  {
    super(message, e);
    _status = -1;
    _content = null;
  }

  public final int getStatus()
  {
    return _status;
  }
  
  public final String getContent()
  {
    return _content;
  }
  
  /**
   * For example, the message "x" with status 500 and content "err" gives "x (HTTP Status 500)",
   * then a line break, then "err".
   */
  @Override
  public final String toString()
  {
    StringBuilder result = new StringBuilder(getMessage());
    if(_status != -1)
    {
      result.append(" (HTTP Status ").append(_status).append(")");
    }
    
    if(_content != null)
    {
      result.append("\n").append(_content);
    }
    
    return result.toString();
  }
}
