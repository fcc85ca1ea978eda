/*
 * Passes a close-named-branch request through to ConnectBlox unchanged and returns its
 * close-named-branch result. The workspace name is run through ServicesUtil.getWorkspaceName
 * first, but the request keeps its own workspace field.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.ConnectBlox;

import java.util.Optional;

import org.eclipse.jetty.http.HttpException;

public class CloseBranchHandler extends AbstractConnectBloxHandler
{
  @Override
  public void description(StringBuilder buf)
  {
    buf.append("<li>close branch handler</li>");
  }

  @Override
  void decorateRequest(ProtoBufExchange exchange, ConnectBlox.Request.Builder builder)
      throws InvalidProtocolBufferException, HttpException
  {
    // The cast relies on getRequestBuilder producing a CloseBranchRequest.
    BloxwebConnectblox.CloseBranchRequest request = 
        (BloxwebConnectblox.CloseBranchRequest)exchange.getRequestMessage();
    
    // The returned name is discarded, so the forwarded request still carries the workspace exactly
    // as the client sent it.
    ServicesUtil.getWorkspaceName(_service, Optional.of(request.getRequest().getWorkspace()));
    // The client's inner request becomes the ConnectBlox request body as it is.
    builder.setCloseNamedBranch(request.getRequest());
  }

  @Override
  Message createResponse(ConnectBlox.Response connectResponse)
  {
    // Reads the close-named-branch field of the reply.
    return BloxwebConnectblox.CloseBranchResponse.newBuilder()
        .setResponse(connectResponse.getCloseNamedBranch())
        .build();
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.CloseBranchRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.CloseBranchResponse.newBuilder();
  }
  
}
