/*
 * Builds a database transaction for a protobuf service: an optional request import, the service's
 * inactive blocks, then the after-fixpoint blocks and a final protobuf export; the exported bytes
 * are later read back as the response. Subclasses can override transformRequest and
 * transformResponse, which do nothing here, to rewrite the exchange before the transaction is
 * built and after the exported bytes are stored.
 */
package com.dalbelix.bloxweb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.connect.ConnectBlox;

/**
 * Handles service requests and responses communicated using ProtoBufs.
 * Requests are mapped to LogiQL facts using an imported ProtoBuf.  Responses
 * are computed and returned as a ProtoBuf.
 */
public abstract class TransformProtoBufHandler
  extends AbstractProtoBufHandler 
{
  public TransformProtoBufHandler()
  {
  }

  public TransformProtoBufHandler(String name)
  {
    super(name);
  }
  
  @Override
  public ConnectBlox.Transaction.Builder buildTransaction(ProtoBufExchange exchange)
      throws InvalidProtocolBufferException, InvalidRequestException
  {
    ServiceConfig serviceConfig = getServiceConfig();
    ConnectBlox.Transaction.Builder builder = ConnectBlox.Transaction.newBuilder();
    builder.setWorkspace(getWorkspaceRequired().getName());

    // Runs before hasRequest is checked, so an override can add, change or clear the request bytes
    // that get imported.
    transformRequest(exchange);
    
    if (exchange.hasRequest()) {
      builder.addCommand(ConnectBloxUtils.buildImportProtoBuf(
          serviceConfig.getRequestProtocolName(),
          serviceConfig.getRequestDescriptor().getFullName(),
          exchange.getRequestBytes()));
    }
    
    for (String blockName : serviceConfig.getBlockNames()) {
      builder.addCommand(ConnectBloxUtils.buildExecInactiveBlock(blockName));
    }
    
    for (String blockName : serviceConfig.getAfterFixpointBlockNames()) {
      builder.addCommandAfterFixpoint(ConnectBloxUtils.buildExecInactiveBlock(blockName));
    }
    
    // Added after all after-fixpoint blocks so it is the last after-fixpoint command, which
    // buildResponse depends on.
    if (serviceConfig.hasResponseProtocol()) {
      builder.addCommandAfterFixpoint(
          ConnectBloxUtils.buildExportProtoBuf(serviceConfig.getResponseProtocolName(),
            serviceConfig.getResponseDescriptor().getFullName()));
    }
    
    if (serviceConfig.hasParameterKey("commit_mode")) {
      builder.setCommitMode(
          serviceConfig.getParameterValue("commit_mode"));
    }
    
    // Read-only if either the service config or this exchange asks for it; neither one can turn a
    // read-only service into a writing one.
    if (serviceConfig.isReadOnly() || exchange.isReadonly()) {
      builder.setReadonly(true);
    }

    return builder;
  }
  
  protected void transformRequest(ProtoBufExchange exchange) throws InvalidProtocolBufferException	{}
  protected void transformResponse(ProtoBufExchange exchange) throws InvalidProtocolBufferException {}
  
  @Override
  public void buildResponse(ConnectBlox.Response resp, ProtoBufExchange exchange)
      throws InvalidProtocolBufferException
  {
    // Reads the last after-fixpoint command result, which is the export added in buildTransaction;
    // with two after-fixpoint blocks, for example, the export is at index 2 of 3.
    int commandCount = resp.getTransaction().getCommandAfterFixpointCount();
    byte[] exportData = ConnectBloxUtils.extractProtoBuf(
        resp.getTransaction().getCommandAfterFixpoint(commandCount - 1));
    // The exported bytes are set before this hook, so the hook may read or replace them.
    exchange.setResponseBytes(exportData);
    transformResponse(exchange);
  }
}
