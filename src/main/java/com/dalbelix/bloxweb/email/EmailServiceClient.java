/*
 * Sends email requests to a remote email service over protobuf instead of sending them locally.
 * send wraps the request in an exchange, posts it, and chains two async steps: the first pulls out
 * the VoidResponse, the second turns an error code inside that response into a failed future. An
 * error raised while the post is being set up also comes back as an already-failed future, so
 * callers only ever see errors through the future.
 */
package com.dalbelix.bloxweb.email;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.SimpleErrorCode;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.common.logging.Logger;

import java.util.Optional;

public class EmailServiceClient
{
  private final ProtobufServiceClient _client;

  public EmailServiceClient(String emailServiceURI, Logger logger)
  {
    if (emailServiceURI.startsWith("/"))
      emailServiceURI = "http://localhost:55183" + emailServiceURI;

    _client =
      ServiceConnector.create().
          setTransport(ClientConfigUtils.getTCPTransport()).
          setURI(emailServiceURI).
          createProtobufClient();
  }

  public ListenableFuture<?> send(Email.SendEmailRequest req)
  {
    try
    {
      // The exchange holds the request and response builders, so the reply can be parsed as a
      // VoidResponse.
      ProtoBufExchange exchange =
          new ProtoBufExchange(Email.SendEmailRequest.newBuilder(),
              Email.VoidResponse.newBuilder(), Optional.empty());
      exchange.setRequestMessage(req);

      ListenableFuture<Email.VoidResponse> future =
          Futures.transform(_client.postMessage(exchange),
              _funResponse);
      // The order matters: the response must be parsed before its error fields can be checked.
      return Futures.transform(future, _funCheckError);
    }
    catch (ServiceClientException sce)
    {
      return Futures.immediateFailedFuture(sce);
    }
  }

  /**
   * A reply that fails to parse becomes a failed future carrying the protobuf exception, not a
   * thrown error.
   */
  private static final AsyncFunction<ProtoBufExchange,
          Email.VoidResponse> _funResponse =
      new AsyncFunction<ProtoBufExchange, Email.VoidResponse>()
  {
    public ListenableFuture<Email.VoidResponse> apply(
        ProtoBufExchange exchange)
    {
      try
      {
        return Futures.immediateFuture((Email.VoidResponse)
            exchange.getResponseMessage());
      }
      catch (InvalidProtocolBufferException ipbe)
      {
        return Futures.immediateFailedFuture(ipbe);
      }
    }
  };

  private static final AsyncFunction<Email.VoidResponse,
      Email.VoidResponse> _funCheckError =
      new AsyncFunction<Email.VoidResponse, Email.VoidResponse>()
      {
        public ListenableFuture<Email.VoidResponse> apply(
            Email.VoidResponse response)
        {
          // An error reported inside a reply becomes a ServiceException built from the reply's own
          // code and text, with status 200, so remote failures reach callers the same way as local
          // ones.
          if (response.hasErrorCode())
          {
            SimpleErrorCode code = new SimpleErrorCode(response.getErrorCode(),
                200,response.getError());
            return Futures.immediateFailedFuture(
                new ServiceException(code));
          }

          return Futures.immediateFuture(response);
        }
      };
}
