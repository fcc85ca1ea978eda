package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.ConnectBlox;

public class GetBranchNamesHandler extends AbstractConnectBloxHandler
{
  @Override
  public void description(StringBuilder buf)
  {
    buf.append("<li>get branch names handler</li>");
  }
  
  @Override
  void decorateRequest(ProtoBufExchange exchange, ConnectBlox.Request.Builder builder)
      throws InvalidProtocolBufferException
  {
    BloxwebConnectblox.GetBranchNamesRequest request = 
        (BloxwebConnectblox.GetBranchNamesRequest)exchange.getRequestMessage();
    
    builder.setGetBranchNames(request.getRequest());
  }

  @Override
  Message createResponse(ConnectBlox.Response connectResponse)
  {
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
