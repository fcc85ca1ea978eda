/*
 * Error codes shared by both senders and the handler. Each pairs a code name, a numeric status and
 * a message, and is thrown wrapped in a ServiceException.
 */
package com.dalbelix.bloxweb.email;

import com.dalbelix.bloxweb.ErrorCode;
import com.dalbelix.bloxweb.SimpleErrorCode;

public class EmailErrorCodes
{
  static public final ErrorCode INVALID_EMAIL_ADDRESS =
    new SimpleErrorCode("INVALID_EMAIL_ADDRESS", 400,
      "The email address has an invalid syntax.");

  /**
   * The only code here with status 500; the SES sender uses it on a 403 reply and the SMTP sender
   * on an authentication failure.
   */
  static public final ErrorCode INVALID_EMAIL_CREDENTIALS =
    new SimpleErrorCode("INVALID_EMAIL_CREDENTIALS", 500,
      "The email credentials are invalid.");

  /**
   * Used by the SMTP sender when the transport reports a send failure.
   */
  static public final ErrorCode EMAIL_SEND_FAILURE =
    new SimpleErrorCode("EMAIL_SEND_FAILURE", 400,
      "The email could not be sent to some addresses.");

  static public final ErrorCode EMAIL_FAILURE =
      new SimpleErrorCode("EMAIL_FAILURE", 400,
          "The email could not be sent.");

  /**
   * The code name clients see is "RECIPIENT_BLACK_LISTED", not the field name; the SES sender uses
   * it when the service reports a blacklisted address.
   */
  static public final ErrorCode INVALID_RECIPIENT =
      new SimpleErrorCode("RECIPIENT_BLACK_LISTED", 400,
          "The address of one of the  recipients is unreachable.");

  static public final ErrorCode UNVERIFIED_EMAIL_ADDRESS =
      new SimpleErrorCode("UNVERIFIED_EMAIL_ADDRESS", 400,
          "The email address is not verified and is not allowed to be used.");
}
