package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.ConnectBlox;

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
      throws InvalidProtocolBufferException
  {
    BloxwebConnectblox.DeleteWorkspaceRequest request =
        (BloxwebConnectblox.DeleteWorkspaceRequest)exchange.getRequestMessage();
    
    builder.setDelete(request.getDeleteWorkspace());

    decorateWithAuthenticator(builder, request.getDeleteWorkspace().getName());    
  }

  @Override
  Message createResponse(ConnectBlox.Response connectResponse)
  {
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
