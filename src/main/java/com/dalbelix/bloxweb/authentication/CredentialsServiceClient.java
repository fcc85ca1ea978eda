package com.dalbelix.bloxweb.authentication;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ErrorCode;
import com.dalbelix.bloxweb.ErrorCodes;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.SimpleErrorCode;
import com.dalbelix.bloxweb.authentication.Credentials.CredentialRequest;
import com.dalbelix.bloxweb.authentication.Credentials.CredentialResponse;
import com.dalbelix.bloxweb.authentication.Credentials.GetCredentialRequest;
import com.dalbelix.bloxweb.authentication.Credentials.GetCredentialResponse;
import com.dalbelix.bloxweb.authentication.Credentials.SetCredentialRequest;
import com.dalbelix.bloxweb.authorization.Authorization;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.common.logging.Logger;

import java.util.concurrent.ExecutionException;

/**
 * Client of the credentials service (by default the BCryptCredentialsHandler at
 * /admin/credentials). Every call is one CredentialRequest, except getAuthorizationRoles, which
 * posts an empty GetAuthorizationRequest to the same service.
 */
public class CredentialsServiceClient
{
  /**
   * No user matched the name, email or change token of a get.
   */
  private static final ErrorCode UNKNOWN_USER =
      new SimpleErrorCode("UNKNOWN_USER", 404, "No user matches the request.");

  private final ProtobufServiceClient _client;
  private final String _uri;
  private final Logger _logger;

  public CredentialsServiceClient(String credentialsServiceURI, Logger logger)
  {
    // As for the email client, a bare path means the internal admin port of this host.
    if (credentialsServiceURI.startsWith("/"))
      credentialsServiceURI = "http://localhost:55183" + credentialsServiceURI;

    _uri = credentialsServiceURI;
    _logger = logger;
    _client =
      ServiceConnector.create().
          setTransport(ClientConfigUtils.getTCPTransport()).
          setURI(credentialsServiceURI).
          createProtobufClient();
  }

  /**
   * Blocks for the full response to a lookup of the user, password hash and public key included.
   * An error reported by the service stays in the response; null means the service could not be
   * asked or did not answer.
   */
  public CredentialResponse consult(String user)
  {
    try
    {
      return post(CredentialRequest.newBuilder()
          .addGet(GetCredentialRequest.newBuilder().setUserName(user))
          .build()).get();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      _logger.error("interrupted while consulting credentials service " + _uri, e);
      return null;
    }
    catch (ExecutionException e)
    {
      _logger.error("could not consult credentials service " + _uri, e.getCause());
      return null;
    }
  }

  /**
   * The first user that the service returns. A service error, or no user at all, fails the future
   * with a ServiceException.
   */
  public ListenableFuture<GetCredentialResponse> get(GetCredentialRequest request)
  {
    return Futures.transform(
        checked(post(CredentialRequest.newBuilder().addGet(request).build())),
        new AsyncFunction<CredentialResponse, GetCredentialResponse>()
        {
          public ListenableFuture<GetCredentialResponse> apply(CredentialResponse response)
          {
            if (response.getGetCount() == 0)
              return Futures.immediateFailedFuture(new ServiceException(UNKNOWN_USER));
            return Futures.immediateFuture(response.getGet(0));
          }
        });
  }

  public ListenableFuture<CredentialResponse> set(SetCredentialRequest request)
  {
    return checked(post(CredentialRequest.newBuilder().addSet(request).build()));
  }

  /**
   * An unknown user, or one without a hash, fails with INVALID_PASSWORD, as a wrong password does.
   */
  public ListenableFuture<String> getPasswordHash(String user)
  {
    return Futures.transform(
        checked(post(CredentialRequest.newBuilder()
            .addGet(GetCredentialRequest.newBuilder()
                .setUserName(user)
                .setIncludePublicKey(false))
            .build())),
        new AsyncFunction<CredentialResponse, String>()
        {
          public ListenableFuture<String> apply(CredentialResponse response)
          {
            if (response.getGetCount() == 0 || !response.getGet(0).hasPasswordHash())
              return Futures.immediateFailedFuture(
                  new ServiceException(ErrorCodes.INVALID_PASSWORD));
            return Futures.immediateFuture(response.getGet(0).getPasswordHash());
          }
        });
  }

  /**
   * The password goes in clear; the credentials service stores its bcrypt hash.
   */
  public ListenableFuture<CredentialResponse> setPassword(String user, String password)
  {
    return set(SetCredentialRequest.newBuilder()
        .setUserName(user)
        .setPasswordClear(password)
        .build());
  }

  /**
   * @param validUntil UTC time, yyyy-MM-ddTHH:mm:ssZ
   */
  public ListenableFuture<CredentialResponse> addChangeToken(String user, String token,
      String validUntil)
  {
    return set(SetCredentialRequest.newBuilder()
        .setUserName(user)
        .setChangeToken(token)
        .setChangeTokenValidUntil(validUntil)
        .build());
  }

  public ListenableFuture<Authorization.GetAuthorizationResponse> getAuthorizationRoles()
  {
    return send(Authorization.GetAuthorizationRequest.newBuilder().build(),
        Authorization.GetAuthorizationResponse.newBuilder());
  }

  private ListenableFuture<CredentialResponse> post(CredentialRequest request)
  {
    return send(request, CredentialResponse.newBuilder());
  }

  private <T extends Message> ListenableFuture<T> send(Message request,
      Message.Builder responseBuilder)
  {
    try
    {
      ProtoBufExchange exchange = new ProtoBufExchange(request, responseBuilder);
      return Futures.transform(_client.postMessage(exchange),
          new AsyncFunction<ProtoBufExchange, T>()
          {
            @SuppressWarnings("unchecked")
            public ListenableFuture<T> apply(ProtoBufExchange exchange)
            {
              try
              {
                return Futures.immediateFuture((T) exchange.getResponseMessage());
              }
              catch (InvalidProtocolBufferException ipbe)
              {
                return Futures.immediateFailedFuture(ipbe);
              }
            }
          });
    }
    catch (ServiceClientException sce)
    {
      return Futures.immediateFailedFuture(sce);
    }
  }

  /**
   * An error in the response fails the future with a ServiceException carrying that error.
   */
  private static ListenableFuture<CredentialResponse> checked(
      ListenableFuture<CredentialResponse> future)
  {
    return Futures.transform(future,
        new AsyncFunction<CredentialResponse, CredentialResponse>()
        {
          public ListenableFuture<CredentialResponse> apply(CredentialResponse response)
          {
            if (response.hasError())
              return Futures.immediateFailedFuture(new ServiceException(
                  new SimpleErrorCode("CREDENTIALS_ERROR", 500, response.getError())));
            return Futures.immediateFuture(response);
          }
        });
  }
}
