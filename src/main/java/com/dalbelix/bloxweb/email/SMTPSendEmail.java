/*
 * Sends email over SMTP or SMTPS with JavaMail on a caller-supplied executor. The constructor
 * reads the server settings once and builds the JavaMail properties. Each send then opens a fresh
 * session from those properties, builds a MIME message, connects, sends to all recipients and
 * closes. Address errors and JavaMail failures are turned into a ServiceException with an
 * EmailErrorCodes value, which fails the returned future.
 */
package com.dalbelix.bloxweb.email;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.common.logging.Logger;

import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SMTPSendEmail implements SendEmail
{
  private ListeningExecutorService _executor;
  private Logger _logger;

  /**
   * Built once in the constructor and only read after that, by each session that sendSync creates.
   */
  private Properties _props;
  /**
   * Either "smtp" or "smtps", depending on whether the config contains smtp_server_ssl.
   */
  private String _protocol;
  private String _host;
  private int _port;
  private String _username;
  private String _password;

  public SMTPSendEmail(ConfigMap config, ListeningExecutorService executor,
                       Logger logger)
  {
    _executor = executor;
    _logger = logger;

    _host = config.getStringError("smtp_server");
    _port = config.getIntError("smtp_server_port");
    // User and password are optional keys and stay null when missing; null is passed to connect as
    // it is.
    _username = config.getString("smtp_server_user", null);
    _password = config.getString("smtp_server_pwd", null);
    _protocol = "smtp";

    // Authentication defaults to on, so a config that leaves out smtp_server_auth must supply both
    // a user and a password.
    boolean useAuth = config.getBool("smtp_server_auth", true);
    if (useAuth && _username == null)
      throw new UsageException("smpt_server_user is required when using "
                               + "authentication.");
    if (useAuth && _password == null)
      throw new UsageException("smpt_server_pwd is required when using "
                               + "authentication.");

    _props = new Properties();

    if (config.contains("debug"))
      _props.put("mail.debug", config.getStringError("debug"));

    // The presence of the key alone switches the protocol to smtps, whatever its value; the value
    // only fills mail.smtp.ssl.enable.
    if (config.contains("smtp_server_ssl"))
    {
      _protocol = "smtps";
      _props.put("mail.smtp.ssl.enable",
                 config.getStringError("smtp_server_ssl"));

      // The auth property is set only when the key is given explicitly, so the default of true
      // checked above never reaches JavaMail.
      if (config.contains("smtp_server_auth"))
        _props.put("mail.smtps.auth", String.valueOf(useAuth));
    }
    else
    {
      if (config.contains("smtp_server_auth"))
        _props.put("mail.smtp.auth", useAuth);

      // STARTTLS is set only on the plain smtp branch, never together with the SSL branch.
      if (config.contains("smtp_server_tls"))
        _props.put("mail.smtp.starttls.enable",
                   config.getStringError("smtp_server_tls"));
    }
  }

  public ListenableFuture<?> send(final Email.SendEmailRequest req)
  {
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
    // A new session is made for each send from the shared properties, so sends do not share
    // connection state.
    Session session = Session.getInstance(_props);

    try
    {
      MimeMessage message = new MimeMessage(session);
      // The InternetAddress constructor throws AddressException, a MessagingException, so a bad
      // sender address is reported as EMAIL_FAILURE rather than INVALID_EMAIL_ADDRESS.
      message.setFrom(new InternetAddress(req.getFrom()));
      message.setSubject(req.getSubject());
      message.setText(req.getBody());
      message.setReplyTo(convertAddresses(req.getReplyToList()));
      message.setRecipients(Message.RecipientType.TO,
                            convertAddresses(req.getToList()));
      message.setRecipients(Message.RecipientType.CC,
                            convertAddresses(req.getCcList()));
      message.setRecipients(Message.RecipientType.BCC,
                            convertAddresses(req.getBccList()));

      // The transport matches the protocol chosen in the constructor, so smtps settings are used
      // only when SSL was configured.
      Transport transport = session.getTransport(_protocol);
      try
      {
        transport.connect(_host, _port, _username, _password);
        // No recipient gives null here, which the transport takes only as an empty list (a
        // SendFailedException, EMAIL_SEND_FAILURE).
        Address[] recipients = message.getAllRecipients();
        transport.sendMessage(message, recipients != null ? recipients : new Address[0]);
        transport.close();
      }
      finally
      {
        // The finally block releases a connection left open when connecting or sending throws; a
        // close error here is logged, not thrown, so it cannot hide the first exception.
        if (transport.isConnected())
        {
          try
          {
            transport.close();
          }
          catch (MessagingException ce)
          {
            _logger.warn(ce);
          }
        }
      }
    }
    catch (SendFailedException sfe)
    {
      // SendFailedException and AuthenticationFailedException both extend MessagingException, so
      // these two catches must stay ahead of the general one.
      _logger.warn(sfe);
      throw new ServiceException(EmailErrorCodes.EMAIL_SEND_FAILURE);
    }
    catch (AuthenticationFailedException afe)
    {
      _logger.warn(afe);
      throw new ServiceException(EmailErrorCodes.INVALID_EMAIL_CREDENTIALS);
    }
    catch (MessagingException me)
    {
      _logger.warn(me);
      throw new ServiceException(EmailErrorCodes.EMAIL_FAILURE);
    }
  }

  private InternetAddress[] convertAddresses(List<String> addresses)
  {
    InternetAddress[] addr =
      new InternetAddress[addresses.size()];

    for (int i = 0; i < addresses.size(); i++)
    {
      try
      {
        String address = addresses.get(i);
        InternetAddress[] array = InternetAddress.parse(address);

        if (array.length != 1)
          throw new ServiceException(EmailErrorCodes.INVALID_EMAIL_ADDRESS);

        addr[i] = array[0];
      }
      catch (AddressException ae)
      {
        throw new ServiceException(EmailErrorCodes.INVALID_EMAIL_ADDRESS);
      }
    }

    return addr;
  }
}
