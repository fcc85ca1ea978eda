/*
 * Wraps the client's add-block payload in a ConnectBlox transaction holding one command, and
 * returns that command's add-block result. The workspace is taken from the request when present;
 * otherwise ServicesUtil.getWorkspaceName picks it from the service.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;

import java.util.Optional;

import org.eclipse.jetty.http.HttpException;

public class AddBlockHandler extends AbstractConnectBloxHandler
{
  @Override
  public void description(StringBuilder buf)
  {
    // Adds this handler's HTML list item to the description.
    buf.append("<li>addblock handler</li>");
  }
  
  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.AddBlockRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.AddBlockResponse.newBuilder();
  }

  @Override
  void decorateRequest(ProtoBufExchange exchange, ConnectBlox.Request.Builder builder)
      throws InvalidProtocolBufferException, HttpException
  {
    // The cast holds because getRequestBuilder makes the exchange parse an AddBlockRequest.
    BloxwebConnectblox.AddBlockRequest addBlock = (BloxwebConnectblox.AddBlockRequest)exchange.getRequestMessage();
    
    BloxCommand.Command command = BloxCommand.Command.newBuilder()
        .setAddBlock(addBlock.getAddBlock())
        .build();
    
    Optional<String> workspaceName;
    
    // When no workspace name is sent, Optional.empty leaves the choice to
    // ServicesUtil.getWorkspaceName.
    if(addBlock.hasWorkspaceName())
      workspaceName = Optional.of(addBlock.getWorkspaceName());
    else
      workspaceName = Optional.empty();
    
    // The transaction gets exactly one command and no readonly flag.
    builder.setTransaction(ConnectBlox.Transaction.newBuilder()
        .setWorkspace(ServicesUtil.getWorkspaceName(this._service, workspaceName))
        .addCommand(command));
  }

  @Override
  Message createResponse(ConnectBlox.Response connectResponse)
  {
    // Index 0 is the only command added in decorateRequest.
    return BloxwebConnectblox.AddBlockResponse.newBuilder()
        .setResponse(connectResponse.getTransaction().getCommand(0).getAddBlock())
        .build();
  }
  
}
