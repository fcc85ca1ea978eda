/*
 * SimpleErrorCode constants: two 403 codes, for refused access and bad credentials, and a 400 code
 * for a user without an email address.
 */
package com.dalbelix.bloxweb;

/**
 * Error codes of the authentication services.
 */
public class ErrorCodes
{
  static public final ErrorCode ACCESS_DENIED =
    new SimpleErrorCode("ACCESS_DENIED", 403,
      "Access denied.");

  static public final ErrorCode INVALID_PASSWORD =
    new SimpleErrorCode("INVALID_PASSWORD", 403,
      "The user name or password is not correct.");

  static public final ErrorCode NO_EMAIL =
    new SimpleErrorCode("NO_EMAIL", 400,
      "The user has no email address to send the password reset to.");
}
