// Stand-in for the database server's error reports: the message a request fails with, which the
// stand-in sends back as the response's exception.
package com.dalbelix.stubs.db;

/** A request or command the stand-in refuses; the message goes back to the client as is. */
final class DbException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  DbException(String message)
  {
    super(message);
  }
}
