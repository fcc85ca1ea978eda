/*
 * Starts a password reset by finding the credential by user name or email, creating a random
 * change token with an expiry time, storing it through the credentials service, and mailing it to
 * the address on record. The lookup, token storage and email are chained futures, each run only
 * after the previous one succeeds. The last step gives MoreFutures.transform a success handler and
 * a failure handler, and both set the same empty VoidResponse and return the exchange, so failures
 * are only logged. The static format method also produces the {TIME} value for
 * ConfirmResetPasswordHandler.
 */
package com.dalbelix.bloxweb.authentication;

import com.google.common.base.Functions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ErrorCodes;
import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.ProtoBufHandler;
import com.dalbelix.bloxweb.authentication.Credentials.GetCredentialRequest;
import com.dalbelix.bloxweb.authentication.Credentials.GetCredentialResponse;
import com.dalbelix.bloxweb.authentication.PasswordManagement.ResetPasswordRequest;
import com.dalbelix.bloxweb.authentication.PasswordManagement.VoidResponse;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.email.Email;
import com.dalbelix.bloxweb.email.EmailServiceClient;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.concurrent.FutureTransform;
import com.dalbelix.concurrent.MoreFutures;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResetPasswordHandler extends ProtoBufHandler {
  private final static VoidResponse _constResponse = VoidResponse.newBuilder().build(); 

  private CredentialsServiceClient _client;
  private EmailServiceClient _emailClient;
  /**
   * Token source; there is one instance per handler, used by createToken.
   */
  private SecureRandom _random = new SecureRandom();
  private String _template;
  private String _subject = "Password reset";
  private String _from;
  private String _email = "http://localhost:55183/admin/email";
  private String _credentials = "http://localhost:55183/admin/credentials";
  /**
   * Lifetime of a change token in hours; valid_hours overrides the default of 4.
   */
  private long _valid_hours = 4;


  @Override
  public void init(Section section, ServiceConfig config) {
    super.init(section, config);
    
    Config sectionConfig = new Config(section);
    Config config2 = new Config(config.getParameters(), sectionConfig);

    if (config2.contains("credentials_url"))
      _credentials = config2.getStringError("credentials_url");

    if (config2.contains("valid_hours"))
      _valid_hours = config2.getIntError("valid_hours");

    if (config2.contains("email_url"))
      _email = config2.getStringError("email_url");

    if (config2.contains("email_subject"))
      _subject = config2.getStringError("email_subject");

    // Unlike the other settings, these have no default and are read unconditionally.
    _template = config2.getStringError("email_template");
    _from = config2.getStringError("email_from");

    _client = new CredentialsServiceClient(_credentials, _logger);
    _emailClient = new EmailServiceClient(_email, _logger);
  }


  /**
   * Draws 130 random bits as a non-negative BigInteger and writes it in base 32; since 32 to the
   * 26th is 2 to the 130th, the token has at most 26 digits, and fewer when the leading bits are
   * zero.
   */
  private String createToken() {
    return new BigInteger(130, _random).toString(32);
  }

  private Date getValidDateTime() {
    // 3600 * 1000 is computed as an int and then multiplied by the long _valid_hours, so the
    // product does not overflow int; for 4 hours it adds 14,400,000 ms to the current time.
    long validTime = System.currentTimeMillis() + (3600 * 1000 * _valid_hours);
    
    return new Date(validTime);
  }

  public static String format(Date date) {
    // SimpleDateFormat keeps mutable state, so a new one is built per call rather than shared
    // across requests; 'Z' is a literal suffix, which holds because the zone is set to UTC.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));

    return format.format(date);
  }

  @Override
  public void stop() {}

  @Override
  protected Message.Builder getRequestBuilder() {
    return ResetPasswordRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder() {
    return VoidResponse.newBuilder();
  }

  @Override
  protected ListenableFuture<ProtoBufExchange> handle(
    final HttpServletRequest httpRequest, 
    HttpServletResponse httpResponse, 
    final ProtoBufExchange protoExchange) throws ServletException,
        IOException, InvalidProtocolBufferException, InvalidRequestException {
    
    ResetPasswordRequest proto_request = (ResetPasswordRequest)protoExchange.getRequestMessage();
    final String printid;
    ListenableFuture<GetCredentialResponse> future;

    // A user name takes precedence over an email when both are set; printid is whichever was used
    // and appears only in log lines.
    if (proto_request.hasUserName()) {
      printid = proto_request.getUserName();
      future = _client.get(
        GetCredentialRequest.newBuilder()
          .setUserName(proto_request.getUserName())
          .build());
    } else {
      printid = proto_request.getEmail();
      future = _client.get(
        GetCredentialRequest.newBuilder()
          .setEmail(proto_request.getEmail())
          .build());
    }

    ListenableFuture<ProtoBufExchange> result = Futures.transform(future,
        new AsyncFunction<GetCredentialResponse, ProtoBufExchange>() {
          @Override
          public ListenableFuture<ProtoBufExchange> apply(
              final GetCredentialResponse response) {
            // Without an address on record, the reset stops before a token is created or stored
            // and fails with NO_EMAIL, which the final step then turns into the normal empty
            // response.
            if (! response.hasEmail()) {
              _logger.error("user '" + response.getUserName() + 
                "' requested a password reset, but has no email configured.");
              return Futures.immediateFailedFuture(
                new ServiceException(ErrorCodes.NO_EMAIL));
            }
            // Token and expiry are made once, so the stored token and the mailed one, with its
            // {VALID} time, match.
            final String token = createToken();
            final String valid = format(getValidDateTime());

            // The email is sent only after addChangeToken succeeds, and its result is replaced by
            // the exchange.
            return Futures.transform(_client.addChangeToken(response.getUserName(), token, valid),
              new AsyncFunction<Object, ProtoBufExchange>() {
                public ListenableFuture<ProtoBufExchange> apply(Object x) {
                  return 
                    Futures.transform(sendEmail(httpRequest, response, token, valid), Functions.constant(protoExchange));
                }
              });
          }
        });

    return MoreFutures.transform(result, 
      new FutureTransform<ProtoBufExchange,ProtoBufExchange>() {
        @Override
        public ListenableFuture<ProtoBufExchange> transform(ProtoBufExchange x) {
          x.setResponseMessage(_constResponse);
          return Futures.immediateFuture(x);
        }

        @Override
        public ListenableFuture<ProtoBufExchange> create(Throwable t) {
          // Service errors are logged by message alone, and other failures with their stack trace.
          if (t instanceof ServiceException) {
            _logger.warn("password reset for '" + printid + 
              "' triggered error: " + t.getMessage());
          }
          else
            _logger.warn("password reset for '" + printid + 
              "' triggered exception", t);

          // Failures answer exactly like success, so the reply is the same whether the reset went
          // through or failed at any step.
          protoExchange.setResponseMessage(_constResponse);
          return Futures.immediateFuture(protoExchange);
        }
      });
  }

  private ListenableFuture<?> sendEmail(HttpServletRequest request, GetCredentialResponse response, String token, String valid) {
    // Like the confirm handler's template, but this one adds {VALID}, the token's expiry in the
    // same UTC format as {TIME}.
    String body = _template
      .replace("{USER}", response.getUserName())
      .replace("{TOKEN}", token)
      .replace("{VALID}", valid)
      .replace("{IP}", request.getRemoteAddr())
      .replace("{TIME}", format(new Date()));

    Email.SendEmailRequest emailRequest = Email.SendEmailRequest.newBuilder()
      .setSubject(_subject)
      .setBody(body)
      .addTo(response.getEmail())
      .setFrom(_from)
      .build();

    return _emailClient.send(emailRequest);
  }

  @Override
  public void description(StringBuilder builder) {
    builder.append("<li>reset password handler</li>");
  }
}
