/*
 * Turns an import-workspace request into a ConnectBlox request and wraps the ConnectBlox reply
 * back into the web response type. decorateRequest runs before the call: it checks the target
 * workspace name against what this service may reach, copies the import payload into the request
 * and attaches an authenticator for that workspace. createResponse then lifts the import result
 * out of the reply, and the two builder methods give the message types that are parsed and
 * emitted.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.ConnectBlox;

import java.util.Optional;

import org.eclipse.jetty.http.HttpException;

public class ImportWorkspaceHandler extends AbstractConnectBloxHandler
{
  public void description(StringBuilder sb)
  {
    sb.append("<li>import workspace handler</li>");
  }

  @Override
  void decorateRequest(ProtoBufExchange protoBufInfo,
      ConnectBlox.Request.Builder requestBuilder)
      throws InvalidProtocolBufferException, HttpException
  {
    BloxwebConnectblox.ImportWorkspaceRequest importWorkspaceRequest =
        (BloxwebConnectblox.ImportWorkspaceRequest)
        protoBufInfo.getRequestMessage();
    // The returned name is discarded; the call is made only so that a workspace this service may
    // not reach raises HttpException 403 before the request is filled in.
    ServicesUtil.getWorkspaceName(_service,
        Optional.of(importWorkspaceRequest.getImportWorkspace().getName()));
    requestBuilder.setImportws(importWorkspaceRequest.getImportWorkspace());

    decorateWithAuthenticator(requestBuilder,
        importWorkspaceRequest.getImportWorkspace().getName());
  }

  @Override
  Message createResponse(ConnectBlox.Response connectblox)
  {
    return BloxwebConnectblox.ImportWorkspaceResponse.newBuilder()
        .setResponse(connectblox.getImportws()).build();
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.ImportWorkspaceRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.ImportWorkspaceResponse.newBuilder();
  }
}
