/*
 * Forwards a delete-workspace command to ConnectBlox and returns its delete result. The request is
 * signed whenever the secret file exists. The workspace name is passed to
 * ServicesUtil.getWorkspaceName, but its result is not used.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.ConnectBlox;

import java.util.Optional;

import org.eclipse.jetty.http.HttpException;

public class DeleteWorkspaceHandler extends AbstractConnectBloxHandler
{
  @Override
  public void description(StringBuilder buf)
  {
    buf.append("<li>delete workspace handler</li>");
  }
  
  @Override
  void decorateRequest(
      ProtoBufExchange exchange, ConnectBlox.Request.Builder builder)
      throws InvalidProtocolBufferException, HttpException
  {
    // The cast relies on getRequestBuilder producing a DeleteWorkspaceRequest.
    BloxwebConnectblox.DeleteWorkspaceRequest request =
        (BloxwebConnectblox.DeleteWorkspaceRequest)exchange.getRequestMessage();
    
    // The returned name is discarded, so the delete command keeps the client's name.
    ServicesUtil.getWorkspaceName(_service, Optional.of(request.getDeleteWorkspace().getName()));
    builder.setDelete(request.getDeleteWorkspace());

    // Unlike create, delete asks for an authenticator every time, hashed over the name of the
    // workspace being deleted.
    decorateWithAuthenticator(builder, request.getDeleteWorkspace().getName());    
  }

  @Override
  Message createResponse(ConnectBlox.Response connectResponse)
  {
    // Reads the delete field of the reply.
    return BloxwebConnectblox.DeleteWorkspaceResponse.newBuilder()
        .setResponse(connectResponse.getDelete())
        .build();
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.DeleteWorkspaceRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.DeleteWorkspaceResponse.newBuilder();
  }
}
