/*
 * Sends an email request through the Amazon Simple Email Service client on a caller-supplied
 * executor, so callers get a future instead of blocking. send queues sendSync, which checks every
 * address list, builds the service request from a destination and a message, and makes the call.
 * Rejections and service errors become a ServiceException carrying an EmailErrorCodes value, and
 * that failure is what the returned future reports.
 */
package com.dalbelix.bloxweb.email;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient;
import com.amazonaws.services.simpleemail.model.Body;
import com.amazonaws.services.simpleemail.model.Content;
import com.amazonaws.services.simpleemail.model.Destination;
import com.amazonaws.services.simpleemail.model.Message;
import com.amazonaws.services.simpleemail.model.MessageRejectedException;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.common.logging.Logger;

import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class AWSSendEmail implements SendEmail
{
  private ListeningExecutorService _executor;
  private Logger _logger;
  private AmazonSimpleEmailServiceClient _client;

    /**
     * Gets the credentials provider from the config through ClientConfigUtils and hands off to the
     * constructor below.
     */
    public AWSSendEmail(ConfigMap config, ListeningExecutorService executor,
          Logger logger)
    {
      this(ClientConfigUtils.getAWSCredentials(config), executor, logger);
    }

  public AWSSendEmail(AWSCredentialsProvider credentials,
         ListeningExecutorService executor, Logger logger)
  {
    _executor = executor;
    _logger = logger;
    // The client is built from the credentials alone; no region or endpoint is set here.
    _client = new AmazonSimpleEmailServiceClient(credentials);
  }

  public ListenableFuture<?> send(final Email.SendEmailRequest req)
  {
    // A Runnable gives the future no result value, so success completes it with null; a
    // ServiceException thrown by sendSync, including one from address checking, fails the future.
    return _executor.submit(new Runnable()
    {
      public void run()
      {
        sendSync(req);
      }
    });
  }

  private void sendSync(Email.SendEmailRequest req)
  {
    SendEmailRequest request = new SendEmailRequest();
    request.setSource(req.getFrom());
    request.setDestination(getDestination(req));
    // Reply-to addresses are checked like the recipients, so a bad one fails the send before any
    // network call.
    request.setReplyToAddresses(checkAddresses(req.getReplyToList()));
    request.setMessage(getMessage(req));

    try
    {
      _client.sendEmail(request);
    }
    catch (MessageRejectedException mre)
    {
      _logger.warn(mre);
      String msg = mre.getMessage();
      System.err.println(msg);

      // The service's message text is matched exactly; any other rejection text falls through to
      // the generic EMAIL_FAILURE.
      if ("Email address is not verified.".equals(msg))
        throw new ServiceException(
            EmailErrorCodes.UNVERIFIED_EMAIL_ADDRESS);
      else if ("Address is blacklisted.".equals(msg))
        throw new ServiceException(
            EmailErrorCodes.INVALID_RECIPIENT);
      else
        throw new ServiceException(
            EmailErrorCodes.EMAIL_FAILURE);
    }
    catch (AmazonServiceException ase)
    {
      // MessageRejectedException extends AmazonServiceException, so its catch above must stay
      // first; Java rejects a subclass catch that follows its superclass.
      _logger.warn(ase);
      int code = ase.getStatusCode();
      // A 403 status from the service is reported as bad credentials, and every other status as a
      // generic failure.
      if (code == 403)
        throw new ServiceException(
            EmailErrorCodes.INVALID_EMAIL_CREDENTIALS);
      else
        throw new ServiceException(
            EmailErrorCodes.EMAIL_FAILURE);
    }
  }

  /**
   * Each of the to, cc and bcc lists is checked before it goes into the destination, so one bad
   * entry in any list stops the whole send.
   */
  private Destination getDestination(Email.SendEmailRequest req)
  {
    return new Destination().
      withToAddresses(checkAddresses(req.getToList())).
      withCcAddresses(checkAddresses(req.getCcList())).
      withBccAddresses(checkAddresses(req.getBccList()));
  }

  private Message getMessage(Email.SendEmailRequest req)
  {
    // Subject and body go in as plain content; the body is sent as text only, with no HTML part.
    return new Message()
      .withSubject(new Content(req.getSubject()))
      .withBody(new Body(new Content(req.getBody())));
  }

  private List<String> checkAddresses(List<String> addresses)
  {
    for (int i = 0; i < addresses.size(); i++)
    {
      try
      {
        String address = addresses.get(i);
        // each entry must hold exactly one address
        if (InternetAddress.parse(address).length != 1)
          throw new ServiceException(
              EmailErrorCodes.INVALID_EMAIL_ADDRESS);
      }
      catch (AddressException ae)
      {
        // A syntax error from parsing is reported with the same code as a wrong address count.
        throw new ServiceException(
            EmailErrorCodes.INVALID_EMAIL_ADDRESS);
      }
    }

    return addresses;
  }
}
