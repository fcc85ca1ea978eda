/*
 * Forwards a replace-default-branch request to ConnectBlox as a revert-database request and wraps
 * the reply's revert result into the web response. decorateRequest first checks the target
 * workspace against what this service may reach, then copies the inner request and attaches an
 * authenticator for that workspace. createResponse reads the revert result back out of the reply.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.ConnectBlox;

import java.util.Optional;

import org.eclipse.jetty.http.HttpException;

public class ReplaceDefaultBranchHandler extends AbstractConnectBloxHandler
{
  @Override
  public void description(StringBuilder sb)
  {
    sb.append("<li>replace default branch handler</li>");
  }

  @Override
  void decorateRequest(ProtoBufExchange protoBufInfo,
      ConnectBlox.Request.Builder requestBuilder)
      throws InvalidProtocolBufferException, HttpException
  {
    BloxwebConnectblox.ReplaceDefaultBranchRequest revertDatabaseRequest =
        (BloxwebConnectblox.ReplaceDefaultBranchRequest)
            protoBufInfo.getRequestMessage();
    // The returned name is discarded; the call only makes an unreachable workspace fail with 403
    // before the request is filled in.
    ServicesUtil.getWorkspaceName(_service,
        Optional.of(revertDatabaseRequest.getRequest().getWorkspace()));
    // The inner request is sent as is, so the workspace checked above is the one ConnectBlox acts
    // on.
    requestBuilder.setRevertDatabase(revertDatabaseRequest.getRequest());

    decorateWithAuthenticator(requestBuilder,
        revertDatabaseRequest.getRequest().getWorkspace());
  }

  @Override
  Message createResponse(ConnectBlox.Response connectblox)
  {
    return BloxwebConnectblox.ReplaceDefaultBranchResponse.newBuilder()
        .setResponse(connectblox.getRevertDatabase()).build();
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.ReplaceDefaultBranchRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.ReplaceDefaultBranchResponse.newBuilder();
  }
}
