/*
 * Runs one exec command inside a ConnectBlox transaction and returns that command's exec result.
 * The handler builds the request and future chain itself instead of using the decorate/create
 * split. Unlike the shared base class, it marks the transaction read-only whenever the service is
 * read-only. A reply carrying an exception fails the exchange with a ServiceException of status
 * 500.
 */
package com.dalbelix.bloxweb.connectblox;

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
import java.util.Optional;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpStatus;

public class ExecHandler extends ProtoBufHandler
{
  
  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.ExecRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.ExecResponse.newBuilder();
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
    buf.append("<li>exec handler</li>");
  }

  @Override
  protected ListenableFuture<ProtoBufExchange> handle(
      HttpServletRequest request, HttpServletResponse response,
      ProtoBufExchange exchange)
      throws ServletException, IOException, InvalidProtocolBufferException,
      InvalidRequestException
  {
    
    // The cast relies on getRequestBuilder producing an ExecRequest.
    BloxwebConnectblox.ExecRequest execRequest =
        (BloxwebConnectblox.ExecRequest)exchange.getRequestMessage();
  
    // Wraps the client's execute payload as the only command of the transaction.
    BloxCommand.Command command = BloxCommand.Command.newBuilder()
        .setExec(execRequest.getExecute())
        .build();
    
    Optional<String> workspaceName;
    
    // A missing workspace name becomes Optional.empty, so ServicesUtil.getWorkspaceName chooses it
    // from the service.
    if(execRequest.hasWorkspaceName())
      workspaceName = Optional.of(execRequest.getWorkspaceName());
    else
      workspaceName = Optional.empty();
    
    // compose a new ap level command into a connectblox request
    
    ListenableFuture<ConnectBlox.Response> connectResponseF = ConnectBloxUtils.callAsync(
    ConnectBlox.Request.newBuilder()
        .setGuid(UUID.randomUUID().toString())
        .setTransaction(ConnectBlox.Transaction.newBuilder()
            .setWorkspace(ServicesUtil.getWorkspaceName(this._service, workspaceName))
            .setReadonly(_service.isReadOnly())
            .addCommand(command))
        .build());    
    
    
    // Converts the reply into an ExecResponse, or fails the future.
    ListenableFuture<BloxwebConnectblox.ExecResponse> responseF = Futures.transform(connectResponseF, new AsyncFunction<ConnectBlox.Response, BloxwebConnectblox.ExecResponse>() {
          
          @Override
          public ListenableFuture<BloxwebConnectblox.ExecResponse> apply(
              ConnectBlox.Response connectResponse) throws Exception
          {
            // Any exception in the reply is reported as status 500 with the ConnectBlox message
            // text.
            if (connectResponse.hasException()) {
              throw new ServiceException(new SimpleErrorCode(
                  "CONNECTBLOX_ERROR", HttpStatus.INTERNAL_SERVER_ERROR_500,
                  connectResponse.getException().getMessage()));
            }
            
            BloxwebConnectblox.ExecResponse.Builder respBuilder = 
                BloxwebConnectblox.ExecResponse.newBuilder();

            // Index 0 is the only command that was sent.
            respBuilder.setResponse(connectResponse.getTransaction().getCommand(0).getExec());
            
            // The conversion is synchronous, so the message is returned in a completed future.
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
