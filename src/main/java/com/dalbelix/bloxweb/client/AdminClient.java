/*
 * Client for the admin endpoint that sends protobuf Admin requests to start or stop workspaces and
 * to install handler jars. Each method builds an Admin.Request and wraps it in a ProtoBufExchange
 * with an empty response builder. It posts the exchange through the ProtobufServiceClient and
 * reads the response only after result() returns. An exception field in the response becomes a
 * RuntimeException. Parse errors are wrapped too; only setSingleWorkspaces also wraps
 * ServiceClientException.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.collect.ImmutableList;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.Admin;
import com.dalbelix.bloxweb.ProtoBufExchange;

import java.util.Collection;

public class AdminClient {
  private ProtobufServiceClient _client = null;
  
  public AdminClient() {
    this(getDefaultLocalClient());
  }
  
  public AdminClient(ProtobufServiceClient client) {
    _client = client;
  }
  
  /**
   * Builds a client for the local admin endpoint over TCP, with GZIP turned off.
   */
  public static ProtobufServiceClient getDefaultLocalClient() {
    return ServiceConnector.create()
      .setTransport(ClientConfigUtils.getTCPTransport())
      .setURI("http://localhost:55183/lb-web/admin")
      .setGZIP(false)
      .createProtobufClient();
  }
  
  public void setSingleWorkspace (String workspace) {
    setSingleWorkspaces(ImmutableList.of(workspace));
  }

  public void setSingleWorkspaces(Collection<String> workspaces) {
    // A single request carries both a stop part, which names no workspace, and a start part
    // listing the given workspaces.
    Admin.Request req =
      Admin.Request.newBuilder()
      .setStop(Admin.StopServiceRequest.newBuilder())
      .setStart(Admin.StartServiceRequest.newBuilder()
          .addAllWorkspace(workspaces)).build();
    
    try {
      ProtoBufExchange exchange = new ProtoBufExchange(req, Admin.Response.newBuilder());
      
      // The response message is read from the exchange only after this call returns.
      _client.postMessage(exchange).result();
      
      Admin.Response resp = (Admin.Response) exchange.getResponseMessage();
      
      // Server-side failures come back inside a normal response, so they must be checked here as
      // well as transport errors.
      if (resp.hasException()) {
        throw new RuntimeException(resp.getException());
      }
    } catch (ServiceClientException e) {
      // Unlike the other methods, transport errors here are turned into unchecked exceptions, so
      // callers need no throws clause.
      throw new RuntimeException(e);
    } catch (InvalidProtocolBufferException e) {
      throw new RuntimeException(e);
    }
  }
  
  public void start(String workspace) throws ServiceClientException {
    Admin.Request req =
      Admin.Request.newBuilder()
        .setStart(Admin.StartServiceRequest.newBuilder()
            .addWorkspace(workspace)).build();
    
    ProtoBufExchange exchange = new ProtoBufExchange(req, Admin.Response.newBuilder());
    
    // ServiceClientException is not caught here and reaches the caller as declared.
    try {
      _client.postMessage(exchange).result();
      
      Admin.Response resp = (Admin.Response) exchange.getResponseMessage();
      
      if (resp.hasException()) {
        throw new RuntimeException(resp.getException());
      }
      
    } catch (InvalidProtocolBufferException e) {
      throw new RuntimeException(e);
    }
  }
  
  public void stop(String workspace) throws ServiceClientException {
    Admin.Request req =
        Admin.Request.newBuilder()
          .setStop(Admin.StopServiceRequest.newBuilder()
              .addWorkspace(workspace)).build();
    
    ProtoBufExchange exchange = new ProtoBufExchange(req, Admin.Response.newBuilder());
    
    try {
      _client.postMessage(exchange).result();
      
      Admin.Response resp = (Admin.Response) exchange.getResponseMessage();
      
      if (resp.hasException()) {
        throw new RuntimeException(resp.getException());
      }
      
    } catch (InvalidProtocolBufferException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Start and stop travel in one request, each naming exactly one workspace.
   */
  public void loadServices(String startWorkspace, String stopWorkspace) throws ServiceClientException {
    Admin.Request req =
        Admin.Request.newBuilder()
          .setStart(Admin.StartServiceRequest.newBuilder()
              .addWorkspace(startWorkspace))
          .setStop(Admin.StopServiceRequest.newBuilder()
              .addWorkspace(stopWorkspace)).build();
    
    ProtoBufExchange exchange = new ProtoBufExchange(req, Admin.Response.newBuilder());
    
    try {
      _client.postMessage(exchange).result();
      
      Admin.Response resp = (Admin.Response) exchange.getResponseMessage();
      
      if (resp.hasException()) {
        throw new RuntimeException(resp.getException());
      }
      
    } catch (InvalidProtocolBufferException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * The jar string is sent as is in the install-handlers request.
   */
  public void installJar(String jar) throws ServiceClientException {
    Admin.Request req =
        Admin.Request.newBuilder()
          .setInstallHandlers(Admin.InstallHandlerRequest.newBuilder()
              .setJar(jar)).build();
    
    ProtoBufExchange exchange = new ProtoBufExchange(req, Admin.Response.newBuilder());
    
    try {
      _client.postMessage(exchange).result();
      
      Admin.Response resp = (Admin.Response) exchange.getResponseMessage();
      
      if (resp.hasException()) {
        throw new RuntimeException(resp.getException());
      }
      
    } catch (InvalidProtocolBufferException e) {
      throw new RuntimeException(e);
    }
  }
}
