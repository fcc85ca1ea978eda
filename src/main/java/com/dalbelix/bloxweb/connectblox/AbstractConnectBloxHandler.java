/*
 * Forwards one protobuf HTTP request to ConnectBlox as a single asynchronous call and turns the
 * reply into a protobuf response. handle first creates a request builder with a fresh GUID. It
 * then lets the subclass fill the body through decorateRequest, sends the request with
 * ConnectBloxUtils.callAsync, and hands a successful reply to the subclass's createResponse. A
 * reply that carries an exception becomes a ServiceException with status 500 instead. When a
 * secret file exists in the deployment home, decorateWithAuthenticator adds a time-stamped SHA-512
 * authenticator that subclasses can request.
 */
package com.dalbelix.bloxweb.connectblox;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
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
import com.dalbelix.connect.MyConnectBloxSession;
import com.dalbelix.connect.ProtoBufException;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.http.HttpStatus;

abstract class AbstractConnectBloxHandler extends ProtoBufHandler
{
  /**
   * Read once at class load: the LB_DEPLOYMENT_HOME environment variable if it is set, otherwise
   * lb_deployment under the user's home directory.
   */
  static final String LB_DEPLOYMENT_HOME = System.getenv("LB_DEPLOYMENT_HOME") != null ? System.getenv("LB_DEPLOYMENT_HOME") : System.getProperty("user.home") + "/lb_deployment";
  /**
   * The file name embeds the regular ConnectBlox port, so with home /h the path is
   * /h/.lb-server.<port>.secret.
   */
  static final File CONNECTBLOX_SECRET_FILE = new File(LB_DEPLOYMENT_HOME + "/.lb-server." +  MyConnectBloxSession.CONNECTBLOX_REGULAR_PORT + ".secret");
  static final HashFunction SHA512 = Hashing.sha512(); 
  
  /**
   * Called after the GUID is set and before the request is built; subclasses set the
   * operation-specific field or transaction here.
   */
  abstract void decorateRequest(ProtoBufExchange exchange, ConnectBlox.Request.Builder builder) throws InvalidProtocolBufferException, HttpException; 
  
  /**
   * Called only for replies without an exception, on whatever thread completes the ConnectBlox
   * future.
   */
  abstract Message createResponse(ConnectBlox.Response connectResponse);
  
  
  /**
   * Returns at once with a future; the HTTP exchange is completed when the ConnectBlox reply has
   * been converted or has failed.
   */
  protected ListenableFuture<ProtoBufExchange> handle(
      HttpServletRequest request, HttpServletResponse response,
      ProtoBufExchange exchange) 
          throws ServletException, IOException, InvalidProtocolBufferException,
          InvalidRequestException
  {
    
    // Each call gets its own random UUID as the request GUID.
    ConnectBlox.Request.Builder builder = ConnectBlox.Request.newBuilder().setGuid(UUID.randomUUID().toString());
   
    // Must run before build, because the built request can no longer be changed.
    decorateRequest(exchange, builder);

    // compose a new ap level command into a connectblox request
    ConnectBlox.Request connectRequest = builder.build() ;
    
    // Sends the request without waiting; the reply arrives through the returned future.
    ListenableFuture<ConnectBlox.Response> connectResponseF = ConnectBloxUtils.callAsync(connectRequest);
    
    // Converts the raw ConnectBlox reply into the handler's message type, or fails the future.
    ListenableFuture<Message> responseF = Futures.transform(connectResponseF, new AsyncFunction<ConnectBlox.Response, Message>() {
          
          @Override
          public ListenableFuture<Message> apply(
              ConnectBlox.Response connectResponse) throws Exception
          {
            // An error reported inside a successful transport reply is raised here, so it fails
            // the response future rather than reaching createResponse.
            if (connectResponse.hasException()) {
              throw new ServiceException(new SimpleErrorCode(
                  "CONNECTBLOX_ERROR", HttpStatus.INTERNAL_SERVER_ERROR_500,
                  connectResponse.getException().getMessage()));
            }
            
            // The conversion itself is synchronous, so it is wrapped in an already-completed
            // future.
            return Futures.immediateFuture(createResponse(
                connectResponse));
          }
        });
    
    // Links the final message future to the exchange so the response is written when it completes.
    return MoreFutures.transferResponse(responseF, exchange);
  }

  @Override
  public DescriptorProtos.FileDescriptorSet getRequestProtocolDescriptor()
  {
    // The same five proto files describe both directions: the common and exception types, the
    // command and ConnectBlox messages, and the bloxweb wrappers.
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
    // Responses use the same proto files as requests.
    return getRequestProtocolDescriptor();
  }

  @Override
  public void stop()
  {
  }

  /**
   * Signs the request with a hash of the current time, the workspace name and the shared secret.
   */
  protected void decorateWithAuthenticator(
      ConnectBlox.Request.Builder builder, String workspaceName)
  {
    byte[] secretBytes;
    String authenticator;
    
    // Without the secret file, nothing is added and no error is raised.
    if(CONNECTBLOX_SECRET_FILE.exists()){
      // send authenticator, only if secret file exists
      try
      {
        // The whole file is read as raw bytes, with no trimming.
        secretBytes = Files.asByteSource(CONNECTBLOX_SECRET_FILE).read();
        
        // Seconds since the epoch, truncated.
        long unixTime = System.currentTimeMillis() / 1000L;
        
        // Hashes the bytes of "::<time>::<workspace>::", then the secret, then "::". For time 1000
        // and workspace ws, the prefix is "::1000::ws::". getBytes uses the platform default
        // charset.
        authenticator = SHA512.newHasher()
            // collect the prefix
            .putBytes(("::" + String.valueOf(unixTime) +
                "::" + workspaceName +
                "::").getBytes())
            // append secret
            .putBytes(secretBytes)
            // append the command terminator
            .putBytes("::".getBytes())
            // compute the hash
            .hash().toString();
                
        // The stored value is "<time>::<hex digest>", so the timestamp used in the hash is sent in
        // clear ahead of the digest.
        builder.setAuthenticator(String.valueOf(unixTime) + "::" +  authenticator);      
      }
      catch (IOException e)
      {
        // A read failure becomes unchecked and escapes through decorateRequest and handle.
        throw new RuntimeException(e);
      }
    }
  }
  
}
