/*
 * Checked exception that carries only a message, with no cause.
 */
package com.dalbelix.bloxweb;

public class ConnectBloxException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public ConnectBloxException(String message)
  {
    super(message);
  }
  
}
