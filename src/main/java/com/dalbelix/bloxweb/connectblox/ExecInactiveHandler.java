/*
 * Runs inactive blocks in one ConnectBlox transaction and returns each block's result. The
 * transaction holds an optional single exec-inactive command first, followed by one command per
 * listed block. The reply's commands are read back in that same order, so the single result goes
 * to the response field and the rest become the block list. An unknown block name is reported as
 * 400; every other ConnectBlox error is reported as 500.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.ProtoBufHandler;
import com.dalbelix.bloxweb.SimpleErrorCode;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ProtoBufException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpStatus;

public class ExecInactiveHandler extends ProtoBufHandler
{
  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.ExecInactiveRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.ExecInactiveResponse.newBuilder();
  }

  
  @Override
  public DescriptorProtos.FileDescriptorSet getRequestProtocolDescriptor()
  {
    // The same five proto files cover both requests and responses.
    return createFileDescriptorSet(new Descriptors.FileDescriptor[]{
        CommonProto.getDescriptor(),
        ProtoBufException.getDescriptor(),
        BloxCommand.getDescriptor(),
        ConnectBlox.getDescriptor(),
        BloxwebConnectblox.getDescriptor()
    });
  }

  @Override
  public DescriptorProtos.FileDescriptorSet getResponseProtocolDescriptor()
  {
    // Responses share the request descriptor set.
    return getRequestProtocolDescriptor();
  }
  
  
  @Override
  public void description(StringBuilder buf)
  {
    // Adds this handler's HTML list item to the description.
    buf.append("<li>exec inactive handler</li>");
  }

  @Override
  protected ListenableFuture<ProtoBufExchange> handle(
      HttpServletRequest request, HttpServletResponse response,
      ProtoBufExchange exchange)
      throws ServletException, IOException, InvalidProtocolBufferException,
      InvalidRequestException
  {

    // Declared final because the reply callback below reads it again to decide how the results map
    // back.
    final BloxwebConnectblox.ExecInactiveRequest req =
        (BloxwebConnectblox.ExecInactiveRequest)exchange.getRequestMessage();

    // Command order here decides how results are matched back later.
    List<BloxCommand.Command> commands = Lists.newArrayList();
    
    // The standalone exec-inactive, when present, always takes command slot 0.
    if (req.hasExecInactive())
    {
      commands.add(BloxCommand.Command.newBuilder().setExecInactive(req.getExecInactive()).build());
    }

    // one command per listed inactive block
    for (BloxCommand.ExecInactiveBlock block : req.getBlockList())
    {
      commands.add(BloxCommand.Command.newBuilder().setExecInactive(block).build());
    }
    
    Optional<String> workspaceName;
    
    // A missing workspace name becomes Optional.empty, so ServicesUtil.getWorkspaceName chooses it
    // from the service.
    if(req.hasWorkspaceName())
      workspaceName = Optional.of(req.getWorkspaceName());
    else
      workspaceName = Optional.empty();

    // Sends every command in one transaction with the service's read-only flag. With no standalone
    // command and an empty block list, the transaction has zero commands.
    ListenableFuture<ConnectBlox.Response> connectResponseF = ConnectBloxUtils.callAsync(
    ConnectBlox.Request.newBuilder()
        .setGuid(UUID.randomUUID().toString())
        .setTransaction(ConnectBlox.Transaction.newBuilder()
            .setWorkspace(ServicesUtil.getWorkspaceName(this._service, workspaceName))
            .setReadonly(_service.isReadOnly())
            .addAllCommand(commands))
        .build());    
    
    
    ListenableFuture<BloxwebConnectblox.ExecInactiveResponse> responseF = Futures.transform(connectResponseF, new AsyncFunction<ConnectBlox.Response, BloxwebConnectblox.ExecInactiveResponse>() {
          
          @Override
          public ListenableFuture<BloxwebConnectblox.ExecInactiveResponse> apply(
              ConnectBlox.Response connectResponse) throws Exception
          {
            if (connectResponse.hasException()) {
              
              // Status 500 is the default and is narrowed below only for a known message.
              int httpStatusCode = HttpStatus.INTERNAL_SERVER_ERROR_500;
              
              // Matching on message text means a reply with this substring becomes a client error,
              // 400; any other wording stays 500.
              if (connectResponse.getException().getMessage().contains("Unknown inert block name")) {
                httpStatusCode = HttpStatus.BAD_REQUEST_400;
              }
              
              throw new ServiceException(new SimpleErrorCode(
                  "CONNECTBLOX_ERROR", httpStatusCode,
                  connectResponse.getException().getMessage()));
            }
            
            // The reply's commands line up one-to-one with the commands sent, in order.
            ConnectBlox.TransactionResponse txResponse = connectResponse.getTransaction();
  
            // i is shared by the standalone step and the loop, so the loop starts after any slot
            // already used.
            int i = 0;
            
            BloxwebConnectblox.ExecInactiveResponse.Builder respBuilder = 
                BloxwebConnectblox.ExecInactiveResponse.newBuilder();

            // Same test as when sending. For example, with a standalone command and two blocks,
            // index 0 goes to the response field and indexes 1 and 2 go to the block list.
            if (req.hasExecInactive())
            {
              respBuilder.setResponse(txResponse.getCommand(i).getExecInactive());
              i++;
            }

            // Without a standalone command, this loop starts at 0 and every result becomes a block
            // entry.
            for (; i < txResponse.getCommandCount(); i++)
            {
              respBuilder.addBlock(txResponse.getCommand(i).getExecInactive());
            }
                
            // The conversion is synchronous, so the built message is returned in a completed
            // future.
            return Futures.immediateFuture(respBuilder.build());
          }
        });
    
    
    // Ties the response future to the exchange so the message is written when it completes.
    return MoreFutures.transferResponse(responseF, exchange);
  }

  @Override
  public void stop()
  {
  }

}
