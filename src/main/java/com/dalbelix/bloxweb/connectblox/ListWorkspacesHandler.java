/*
 * Lists workspaces by sending ConnectBlox an admin request rather than a transaction. handle
 * ignores the incoming message body and builds an AdminRequest with only the list-workspaces flag
 * set. It sends that asynchronously and maps the admin reply's workspace list into the web
 * response, which MoreFutures.transferResponse ties to the exchange. No workspace name is
 * resolved, so ServicesUtil plays no part here.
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
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ProtoBufException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListWorkspacesHandler extends ProtoBufHandler
{

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.ListWorkspacesRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.ListWorkspacesResponse.newBuilder();
  }

  @Override
  public DescriptorProtos.FileDescriptorSet getRequestProtocolDescriptor() {
    // Lists the generated proto files for the common, exception, command, ConnectBlox and web
    // message types together in one set.
    return createFileDescriptorSet(new Descriptors.FileDescriptor[] {
        CommonProto.getDescriptor(), ProtoBufException.getDescriptor(),
        BloxCommand.getDescriptor(), ConnectBlox.getDescriptor(),
        BloxwebConnectblox.getDescriptor()});
  }

  @Override
  public DescriptorProtos.FileDescriptorSet getResponseProtocolDescriptor()
  {
    // Both directions use the same descriptor set, so this delegates.
    return getRequestProtocolDescriptor();
  }

  @Override
  public void description(StringBuilder sb)
  {
    sb.append("<li>list workspaces handler</li>");
  }

  @Override
  protected ListenableFuture<ProtoBufExchange> handle(
      HttpServletRequest request,
      HttpServletResponse response,
      final ProtoBufExchange protoBufInfo)
      throws ServletException, IOException,
        InvalidProtocolBufferException, InvalidRequestException
  {

    // No field of the incoming request is read, so every call sends the same admin request.
    ConnectBlox.AdminRequest.Builder builder = ConnectBlox.AdminRequest.newBuilder();
    builder.setListWorkspaces(true);

    ListenableFuture<ConnectBlox.AdminResponse> future = 
    		ConnectBloxUtils.callAsync(builder.build());
    
    // The transform copies the reply's list-workspaces field as it is; no exception field is read
    // on this path.
    return MoreFutures.transferResponse(
        Futures.transform(
            future,
            new AsyncFunction<ConnectBlox.AdminResponse, BloxwebConnectblox.ListWorkspacesResponse>()
            {
              @Override
              public ListenableFuture<BloxwebConnectblox.ListWorkspacesResponse>
                 apply(ConnectBlox.AdminResponse v)
                     throws Exception
              {
                return Futures.immediateFuture(BloxwebConnectblox.ListWorkspacesResponse.newBuilder()
                    .setWorkspaces(v.getListWorkspaces()).build());
              }
            }),
        protoBufInfo);
  }

  /**
   * The handler holds no resources of its own, so there is nothing to release.
   */
  @Override
  public void stop()
  {
  }
}
