/*
 * Contract for the SMTP and SES senders: start a send and return its future.
 */
package com.dalbelix.bloxweb.email;

import com.google.common.util.concurrent.ListenableFuture;

public interface SendEmail
{
  public ListenableFuture<?> send(Email.SendEmailRequest email);
}
