/*
 * Forwards a create-workspace command to ConnectBlox and returns its create result. An
 * authenticator is added only when the request asks to overwrite an existing workspace. The
 * workspace name is passed to ServicesUtil.getWorkspaceName, but the result is not kept.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.ConnectBlox;

import java.util.Optional;

import org.eclipse.jetty.http.HttpException;

public class CreateWorkspaceHandler extends AbstractConnectBloxHandler
{
  
  @Override
  public void description(StringBuilder buf)
  {
    buf.append("<li>create workspace handler</li>");
  }
  
  @Override
  void decorateRequest(
      ProtoBufExchange exchange, ConnectBlox.Request.Builder builder)
      throws InvalidProtocolBufferException, HttpException
  {
    // The cast relies on getRequestBuilder producing a CreateWorkspaceRequest.
    BloxwebConnectblox.CreateWorkspaceRequest request =
        (BloxwebConnectblox.CreateWorkspaceRequest)exchange.getRequestMessage();
    
    // The returned name is discarded, so the forwarded command keeps the client's name.
    ServicesUtil.getWorkspaceName(_service, Optional.of(request.getCreateWorkspace().getName()));
    // The authenticator is added after the body is set, on the same builder.
    builder.setCreate(request.getCreateWorkspace());

    // overwriting an existing workspace requires authentication
    boolean overwrite = request.getCreateWorkspace().getOverwrite();
    // A plain create, with overwrite false, is sent without an authenticator.
    if(overwrite)
    {
      // The hash is computed over the name of the workspace being created.
      decorateWithAuthenticator(builder, request.getCreateWorkspace().getName());
    }
    
    
  }
  
  
  @Override
  Message createResponse(ConnectBlox.Response connectResponse)
  {
    // Reads the create field of the reply.
    return BloxwebConnectblox.CreateWorkspaceResponse.newBuilder()
        .setResponse(connectResponse.getCreate())
        .build();
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.CreateWorkspaceRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.CreateWorkspaceResponse.newBuilder();
  }

}
