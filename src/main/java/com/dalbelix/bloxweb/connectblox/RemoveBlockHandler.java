/*
 * Wraps a remove-block command in a ConnectBlox transaction on the resolved workspace and returns
 * ConnectBlox's own remove-block result. decorateRequest fills in the transaction for the request
 * being built, and createResponse reads the first command's result back out. That is why the
 * response builder is BloxCommand.RemoveBlockResponse rather than a web-side wrapper.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;

import java.util.Optional;

import org.eclipse.jetty.http.HttpException;

public class RemoveBlockHandler extends AbstractConnectBloxHandler
{
  @Override
  public void description(StringBuilder sb)
  {
    sb.append("<li>removeblock handler</li>");
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.RemoveBlockRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxCommand.RemoveBlockResponse.newBuilder();
  }

  @Override
  void decorateRequest(ProtoBufExchange protoBufInfo,
      ConnectBlox.Request.Builder requestBuilder)
          throws InvalidProtocolBufferException, HttpException
  {
    BloxwebConnectblox.RemoveBlockRequest req =
        (BloxwebConnectblox.RemoveBlockRequest)
          protoBufInfo.getRequestMessage();

    // The remove-block payload from the web request is placed into the command unchanged.
    BloxCommand.Command command =
    		BloxCommand.Command.newBuilder().setRemoveBlock(
    				req.getRemoveBlock()).build();
    

    // An unset name means the service's own workspace. Any other name must pass ServicesUtil's
    // "workspaces" pattern check, or HttpException 403 is thrown.
    Optional<String> workspaceName = req.hasWorkspaceName() ?
        Optional.of(req.getWorkspaceName()) : Optional.empty();
    

    requestBuilder
        .setTransaction(ConnectBlox.Transaction.newBuilder()
            .setWorkspace(
                ServicesUtil.getWorkspaceName(_service, workspaceName))
                 .addCommand(command));
  }

  @Override
  Message createResponse(ConnectBlox.Response connectblox)
  {
    // Index 0 is the only command the transaction carries, so this is the remove-block result
    // itself, returned without rewrapping.
    return connectblox.getTransaction().getCommand(0).getRemoveBlock();
  }
}
