/*
 * Answers a bulk predicate-info query by sending one ConnectBlox transaction and returning the
 * info list it produces. handle turns each qualified name into a predicate name, packs them all
 * into a single bulk info command, resolves the workspace through ServicesUtil and calls
 * ConnectBlox asynchronously. The transform then maps the reply, or the exception inside it, into
 * the web response, and MoreFutures.transferResponse ties that result to the exchange. Request and
 * response share one descriptor set.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListPredicatesHandler extends ProtoBufHandler
{
  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.ListPredicatesRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.ListPredicatesResponse.newBuilder();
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
    // Both directions use the same five file descriptors, so this just delegates.
    return getRequestProtocolDescriptor();
  }

  @Override
  public void description(StringBuilder sb)
  {
    sb.append("<li>predicate info handler</li>");
  }

  @Override
  protected ListenableFuture<ProtoBufExchange> handle(
      HttpServletRequest request,
      HttpServletResponse response,
      final ProtoBufExchange protoBufInfo)
      throws ServletException, IOException,
        InvalidProtocolBufferException, InvalidRequestException
  {
    final BloxwebConnectblox.ListPredicatesRequest req =
        (BloxwebConnectblox.ListPredicatesRequest)
          protoBufInfo.getRequestMessage();

    // One predicate name per qualified name, kept in request order; an empty name list still
    // yields a bulk command with no predicates, and that command is still sent.
    List <BloxCommand.PredicateName> preds = new ArrayList <>();

    for (String name : req.getQualifiedNameList())
    {
      preds.add(CommandBloxUtil.predicateName(name).build());
    }

    BloxCommand.Command command = BloxCommand.Command.newBuilder().setPredInfoBulk(
        BloxCommand.GetPredicateInfoBulk.newBuilder()
            .addAllPredicate(preds).build()).build();

    // An unset workspace name lets ServicesUtil fall back to the service's own workspace. A set
    // name must equal that workspace or match the configured "workspaces" pattern, otherwise
    // HttpException 403 is thrown here, before any call is made.
    Optional<String> workspaceName = req.hasWorkspaceName() ?
        Optional.of(req.getWorkspaceName()) : Optional.empty();

    // Each request gets a fresh random GUID, and the transaction carries only the one bulk command
    // built above.
    final ListenableFuture<ConnectBlox.Response> future = ConnectBloxUtils.callAsync(
        ConnectBlox.Request.newBuilder().setGuid(UUID.randomUUID().toString())
            .setTransaction(ConnectBlox.Transaction.newBuilder()
                .setWorkspace(ServicesUtil.getWorkspaceName(_service, workspaceName))
                .addCommand(command)).build());

    return MoreFutures.transferResponse(
        Futures.transform(
            future,
            new AsyncFunction<ConnectBlox.Response,
                              BloxwebConnectblox.ListPredicatesResponse>()
            {
              @Override
              public ListenableFuture<BloxwebConnectblox.ListPredicatesResponse>
                 apply(ConnectBlox.Response v)
                          throws Exception
              {
                // An exception reported by ConnectBlox becomes a ServiceException with code
                // CONNECTBLOX_ERROR, status 500 and the ConnectBlox message, so the returned
                // future fails instead of yielding a response.
                if (v.hasException())
                {
                  throw new ServiceException(
                      new SimpleErrorCode("CONNECTBLOX_ERROR",
                                          HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                          v.getException().getMessage()));
                }

                // Command index 0 is the bulk command, since the transaction held only that one;
                // its whole info list is copied into the response.
                return Futures.immediateFuture(
                     BloxwebConnectblox.ListPredicatesResponse.newBuilder()
                        .addAllInfo(v.getTransaction().getCommand(0)
                            .getPredInfoBulk().getInfoList()).build());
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
