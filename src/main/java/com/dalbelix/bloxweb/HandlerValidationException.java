package com.dalbelix.bloxweb;

/**
 * Throw this class from a {@linkplain Handler handler} to indicate a
 * validation problem relating to the arguments passed to the handler.
 * This class supports reporting problems in either text or HTML format.
 * This exception class should be constructed with a user-readable message
 * explaining the problem.
 *
 */
public class HandlerValidationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  protected final String _contentType;

  /**
   * Constructs an exception with the given (text format) user-readable message.
   *
   * @param msg a user-readable message
   */
  public HandlerValidationException(final String msg)
  {
    this(msg, false);
  }

  /**
   * Constructs an exception with the given user-readable message.
   *
   * @param msg a user-readable message
   * @param isHTML true if in HTML format; false if in plain text format
   */
  public HandlerValidationException(final String msg, final boolean isHTML)
  {
    super(msg);
    if(isHTML)
      _contentType = "text/html";
    else
      _contentType = "text/plain";
  }

  /**
   * Constructs an exception with a Throwable cause, in plain text format.
   *
   * @param cause the problem causing the exception
   */
  public HandlerValidationException(final Throwable cause)
  {
    super(cause);
    _contentType = "text/plain";
  }

  /**
   * Constructs an exception with a problem related to the given text format
   * user-readable message.
   *
   * @param msg a user-readable message explaining the problem causing the
   * exception
   * @param cause the problem causing this exception
   */
  public HandlerValidationException(final String msg, final Throwable cause)
  {
    this(msg, cause, false);
  }

  /**
   * Constructs an exception with a problem related to the given user-readable
   * message.
   *
   * @param msg a user-readable message explaining the problem causing the
   * exception
   * @param cause the problem causing this exception
   * @param isHTML true if msg is formatted in HTML; false if plain text
   */
  public HandlerValidationException(final String msg, final Throwable cause,
      final boolean isHTML)
  {
    super(msg, cause);
    if(isHTML)
      _contentType = "text/html";
    else
      _contentType = "text/plain";
  }

  /**
   * Gets Internet media type of this exception's user-readable message.
   *
   * @return     Internet media type
   */
  public final String getContentType()
  {
    return _contentType;
  }
}
