/*
 * Passes a get-branch-names request through to ConnectBlox unchanged and returns its branch-name
 * result. The workspace name goes through ServicesUtil.getWorkspaceName first, but its result is
 * not used.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.ConnectBlox;

import java.util.Optional;

import org.eclipse.jetty.http.HttpException;

public class GetBranchNamesHandler extends AbstractConnectBloxHandler
{
  @Override
  public void description(StringBuilder buf)
  {
    // Adds this handler's HTML list item to the description.
    buf.append("<li>get branch names handler</li>");
  }
  
  @Override
  void decorateRequest(ProtoBufExchange exchange, ConnectBlox.Request.Builder builder)
      throws InvalidProtocolBufferException, HttpException
  {
    // The cast relies on getRequestBuilder producing a GetBranchNamesRequest.
    BloxwebConnectblox.GetBranchNamesRequest request = 
        (BloxwebConnectblox.GetBranchNamesRequest)exchange.getRequestMessage();
    
    // The returned name is discarded, so the request keeps the workspace field the client sent.
    ServicesUtil.getWorkspaceName(_service, Optional.of(request.getRequest().getWorkspace()));
    // The client's inner request is forwarded as the get-branch-names body.
    builder.setGetBranchNames(request.getRequest());
  }

  @Override
  Message createResponse(ConnectBlox.Response connectResponse)
  {
    // Reads the get-branch-names field of the reply.
    return BloxwebConnectblox.GetBranchNamesResponse.newBuilder()
        .setResponse(connectResponse.getGetBranchNames())
        .build();
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.GetBranchNamesRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.GetBranchNamesResponse.newBuilder();
  }

}
