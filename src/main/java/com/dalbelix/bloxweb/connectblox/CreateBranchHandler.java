/*
 * Passes a create-named-branch request through to ConnectBlox unchanged and returns its
 * create-named-branch result. The workspace name goes through ServicesUtil.getWorkspaceName first,
 * but the result is not used.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.ConnectBlox;

import java.util.Optional;

import org.eclipse.jetty.http.HttpException;

public class CreateBranchHandler extends AbstractConnectBloxHandler
{
  @Override
  public void description(StringBuilder buf)
  {
    buf.append("<li>create branch handler</li>");
  }
  
  @Override
  void decorateRequest(ProtoBufExchange exchange, ConnectBlox.Request.Builder builder)
      throws InvalidProtocolBufferException, HttpException
  {
    // The cast relies on getRequestBuilder producing a CreateBranchRequest.
    BloxwebConnectblox.CreateBranchRequest request = 
        (BloxwebConnectblox.CreateBranchRequest)exchange.getRequestMessage();
    
    // The returned name is discarded, so the request keeps the workspace field the client sent.
    ServicesUtil.getWorkspaceName(_service, Optional.of(request.getRequest().getWorkspace()));
    // The client's inner request is forwarded as the ConnectBlox create-named-branch body.
    builder.setCreateNamedBranch(request.getRequest());
  }

  @Override
  Message createResponse(ConnectBlox.Response connectResponse)
  {
    // Reads the create-named-branch field of the reply.
    return BloxwebConnectblox.CreateBranchResponse.newBuilder()
        .setResponse(connectResponse.getCreateNamedBranch())
        .build();
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.CreateBranchRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.CreateBranchResponse.newBuilder();
  }

}
