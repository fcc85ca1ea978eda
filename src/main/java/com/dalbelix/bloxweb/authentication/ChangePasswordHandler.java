/*
 * Changes a user's password only after the supplied current password matches the stored bcrypt
 * hash. init reads an optional credentials_url from the service parameters combined with the
 * section config and builds the credentials client, so it must run before handle. handle fetches
 * the stored hash and checks the current password against it. On a match it asks the client to set
 * the new password and finishes the exchange with an empty VoidResponse; on a mismatch the
 * returned future fails with ServiceException INVALID_PASSWORD.
 */
package com.dalbelix.bloxweb.authentication;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ErrorCodes;
import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.ProtoBufHandler;
import com.dalbelix.bloxweb.authentication.PasswordManagement.ChangePasswordRequest;
import com.dalbelix.bloxweb.authentication.PasswordManagement.VoidResponse;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceException;
import org.mindrot.jbcrypt.BCrypt;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangePasswordHandler extends ProtoBufHandler
{
  private CredentialsServiceClient _client;
  /**
   * Empty response reused for every successful change, since a built protobuf message cannot be
   * modified.
   */
  private static final VoidResponse _constResponse = VoidResponse.newBuilder().build();
  /**
   * Default endpoint, kept when credentials_url is not configured.
   */
  private String _credentials = "http://localhost:55183/admin/credentials";

  @Override
  public void init(Section section, ServiceConfig config)
  {
    super.init(section, config);

    Config sectionConfig = new Config(section);
    Config config2 = new Config(config.getParameters(), sectionConfig);

    if (config2.contains("credentials_url"))
      _credentials = config2.getStringError("credentials_url");

    _client = new CredentialsServiceClient(_credentials, _logger);
  }

  public void stop() {}

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return ChangePasswordRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return VoidResponse.newBuilder();
  }

  @Override
  protected ListenableFuture<ProtoBufExchange> handle(
    HttpServletRequest request,
    HttpServletResponse response, final ProtoBufExchange protoExchange)
    throws ServletException, IOException, InvalidProtocolBufferException, InvalidRequestException
  {
    ChangePasswordRequest proto_request = (ChangePasswordRequest)protoExchange.getRequestMessage();
    final String username = proto_request.getUserName();
    final String current_password = proto_request.getCurrentPassword();
    final String new_password = proto_request.getNewPassword();

    // The check runs only once the hash lookup succeeds; if the lookup future fails, the returned
    // future fails with the same cause and no password is set.
    return Futures.transform(_client.getPasswordHash(username),
      new AsyncFunction<String, ProtoBufExchange>()
      {
        @Override
        public ListenableFuture<ProtoBufExchange> apply(String stored_hash)
        {
          // checkpw reads the salt from the stored hash itself, so no separate salt is fetched.
          if (BCrypt.checkpw(current_password, stored_hash))
            return Futures.transform(_client.setPassword(username, new_password),
              new Function<Object, ProtoBufExchange>()
              {
                @Override
                public ProtoBufExchange apply(Object discard)
                {
                  // The result of setPassword is ignored; its completion is what signals success.
                  protoExchange.setResponseMessage(_constResponse);
                  return protoExchange;
                }
              });
          else
            return Futures.<ProtoBufExchange>immediateFailedFuture(
              new ServiceException(ErrorCodes.INVALID_PASSWORD));
        }
      });
  }

  @Override
  public void description(StringBuilder builder)
  {
    builder.append("<li>password change handler</li>");
  }

  @Override
  protected boolean isConfidential()
  {
    return true;
  }
}
