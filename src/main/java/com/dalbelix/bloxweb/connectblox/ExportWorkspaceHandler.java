/*
 * Forwards an export-workspace command to ConnectBlox and returns its export result. The request
 * is signed whenever the secret file exists. The workspace name goes through
 * ServicesUtil.getWorkspaceName, but the returned value is not used.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.connect.ConnectBlox;

import java.util.Optional;

import org.eclipse.jetty.http.HttpException;

public class ExportWorkspaceHandler extends AbstractConnectBloxHandler
{

  @Override
  public void description(StringBuilder buf)
  {
    // Adds this handler's HTML list item to the description.
    buf.append("<li>export workspace handler</li>");
  }
 
  @Override
  void decorateRequest(
      ProtoBufExchange exchange, ConnectBlox.Request.Builder builder)
      throws InvalidProtocolBufferException, HttpException
  {
    // The cast relies on getRequestBuilder producing an ExportWorkspaceRequest.
    BloxwebConnectblox.ExportWorkspaceRequest request =
        (BloxwebConnectblox.ExportWorkspaceRequest)exchange.getRequestMessage();
    
    // The returned name is discarded, so the export command keeps the client's name.
    ServicesUtil.getWorkspaceName(_service, Optional.of(request.getExportWorkspace().getName()));
    builder.setExportws(request.getExportWorkspace());
    // The authenticator is hashed over the name of the exported workspace and is added on every
    // export.
    decorateWithAuthenticator(builder, request.getExportWorkspace().getName());    
  }

  @Override
  Message createResponse(ConnectBlox.Response connectResponse)
  {
    // Reads the export field of the reply.
    return BloxwebConnectblox.ExportWorkspaceResponse.newBuilder()
        .setResponse(connectResponse.getExportws())
        .build();
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return BloxwebConnectblox.ExportWorkspaceRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return BloxwebConnectblox.ExportWorkspaceResponse.newBuilder();
  }
}
