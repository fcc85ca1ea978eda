package com.dalbelix.s3lib;

/**
 * Thrown when a named key is not there: a key that a {@link KeyProvider} does not hold, or an
 * object key that a cloud store bucket does not hold.
 */
public class NoSuchKeyException extends Exception
{
  private static final long serialVersionUID = 1L;

  public NoSuchKeyException(String message)
  {
    super(message);
  }

  public NoSuchKeyException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
