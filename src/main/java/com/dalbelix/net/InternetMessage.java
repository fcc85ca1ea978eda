/*
 * Declares the header, content-type and body-stream operations shared by messages. HttpRequest
 * extends it, and the servlet-backed request rejects the write methods.
 */
package com.dalbelix.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface InternetMessage
{
  public Iterable<String> getHeaderNames();
  
  public String getHeaderValue(String key);
  
  public Iterable<String> getHeaderValues(String key);
  
  public void addHeader(String key, String value);
  
  public void setContentType(String contentType);
  
  public String getContentType();
  
  public InputStream getInputStream() throws IOException;
  
  public OutputStream getOutputStream() throws IOException;
}
