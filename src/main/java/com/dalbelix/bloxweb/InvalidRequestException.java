/*
 * Exception that carries an invalid-request description as raw bytes, built either from given
 * bytes or from a serialized protobuf message.
 */
package com.dalbelix.bloxweb;

import com.google.protobuf.Message;

/**
 * Exception carrying a serialized message that describes an invalid request.
 *
 */
public class InvalidRequestException extends Exception
{
  private static final long serialVersionUID = 1L;

  private byte[] _message;

  public InvalidRequestException(byte[] message)
  {
    _message = message;
  }

  public InvalidRequestException(Message message)
  {
    _message = message.toByteArray();
  }

  public byte[] toByteArray()
  {
    return _message;
  }

  public String toString()
  {
    // Decodes the bytes with the platform default charset.
    return new String(_message);
  }
}
