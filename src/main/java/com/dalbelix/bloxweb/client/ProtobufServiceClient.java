/*
 * Sends ProtoBufExchange messages over HTTP as POST, GET or DELETE, encoding the request and
 * decoding the response as binary or JSON according to the connector's encoding setting. Each
 * public send method builds a ProtobufClientCommand and submits it, which returns a
 * ServiceClientFuture. The inherited command machinery then calls createExchange to build the
 * Jetty request, and onResponse or onErrorResponse to fill the same ProtoBufExchange from the
 * reply. The connector's URI, encoding and gzip flag are read on each call, and parseJSONString
 * turns JSON response bytes into text using the declared charset.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.base.Charsets;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.Encoding;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.net.HttpMethod;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeaders;

public class ProtobufServiceClient extends AbstractServiceClient
{
  protected ProtobufServiceClient(ServiceConnector _conn)
  {
    super(_conn);
  }
  
  /**
   * One command is built per call and carries the message to fill, the HTTP method, and whether a
   * request body is sent.
   */
  private class ProtobufClientCommand extends 
  	AbstractServiceClient.ServiceClientCommand<ProtoBufExchange, ContentExchange>
  {
    private ProtoBufExchange _proto;
    private HttpMethod _method;
    private boolean _hasInput;
    
    ProtobufClientCommand(ProtoBufExchange proto, HttpMethod method)
    {
      super();
      _proto = proto;
      _method = method;
      // Only POST carries a body, so for GET and DELETE the message's request is never serialized
      // and only the Accept header is sent.
      _hasInput = (method == HttpMethod.POST);
    }
    
    @Override
    public ContentExchange createExchange() throws ServiceClientException
    {
      ContentExchange exchange = new ContentExchange(true);
      exchange.setMethod(_method.name());
      URIUtils.setURL(exchange, _connector.getURI());
      
      String contentType;
      byte[] content = null;
      try
      {
        // JSON sends and accepts application/json, while any other encoding, AUTO included, sends
        // and accepts application/octet-stream, so AUTO only makes a difference when the response
        // is read.
        if(ProtobufServiceClient.this._connector.getEncoding() == Encoding.JSON)
        {
          contentType = "application/json";
          if(_hasInput){
            content = _proto.getRequestJSON().getBytes(Charsets.UTF_8);
          }
          exchange.getRequestFields().put(HttpHeaders.ACCEPT_BUFFER, 
            contentType);
        }
        else
        {
          contentType = "application/octet-stream";
          if(_hasInput){
            content = _proto.getRequestBytes();
          }
          exchange.getRequestFields().put(HttpHeaders.ACCEPT_BUFFER, 
            contentType);
        }
  
        if(_hasInput)
        {
          exchange.setRequestContentType(contentType);
          // With gzip on, the request declares gzip content encoding and asks for gzip back, and
          // the inherited encode receives the same flag together with the body.
          if (ProtobufServiceClient.this._connector.isGzip())
          {
            exchange.addRequestHeader("Content-Encoding", "gzip");
            exchange.addRequestHeader("Accept-Encoding", "gzip");
          }
            
          ProtobufServiceClient.this.encode(exchange, content,
            ProtobufServiceClient.this._connector.isGzip());
        } 
      }
      catch (IOException ex)
      {
        // An IOException from serializing or encoding surfaces as a ServiceClientException with
        // the cause attached.
        throw new ServiceClientException("Error while encoding message", ex);
      }
  
      return exchange;
    }
    
    /**
     * Returns null without reading anything when the message has no response builder or the error
     * reply has no body. With a body, it decodes the reply like a normal one, marks the message
     * with the HTTP status, and throws a ServiceClientException carrying the URI, status and
     * message text.
     */
    @Override
    public ProtoBufExchange onErrorResponse(ContentExchange exchange) throws ServiceClientException
    {
      String responseMessage = null;
      boolean throwServiceException = false;
      
      // If the ProtoBufExchange doesn't accept responses, then there's no
      // point in reading the response. And if there's no response content, then
      // there's nothing to read.
      if(!_proto.hasResponseBuilder()){
        return null;
      }
      
      try
      {
        byte[] responseBytes = exchange.getResponseContentBytes();
        if(responseBytes != null && responseBytes.length > 0)
        {
          // The flag is set before decoding, so a failed decode still ends in the throw below,
          // with a null message.
          throwServiceException = true;
          onResponse(exchange);
          _proto.setErrorResponse(exchange.getResponseStatus());
          responseMessage = _proto.getResponseMessage().toString();
        }
      }catch(ServiceClientException ex){
      }catch (InvalidProtocolBufferException e1)
      {
      }
      
      if(throwServiceException){
        throw new ServiceClientException(_connector.getURI(), exchange.getResponseStatus(), 
          responseMessage);
      }
      return null;
    }

    /**
     * A missing body is treated as empty and passed through the inherited decode together with the
     * response headers. The decoded bytes are then routed by the connector's encoding.
     */
    @Override
    public ProtoBufExchange onResponse(ContentExchange exchange)	throws ServiceClientException
    {
      try
      {
        byte[] content = exchange.getResponseContentBytes();
        if(content == null){
          content = new byte[0];
        }
        HttpFields fields = exchange.getResponseFields();
        content = ProtobufServiceClient.this.decode(content, fields);
        String contentType = fields.getStringField("content-type");
        
        switch(ProtobufServiceClient.this._connector.getEncoding()){
          // BINARY accepts a missing content-type or exactly application/octet-stream; a value
          // with parameters, such as "application/octet-stream; x=y", makes it throw.
          case BINARY:
            if(contentType != null && !contentType.equals("application/octet-stream"))
            {
              throw new ServiceClientException("Response content-type is '" + 
                contentType + "', expected 'application/octet-stream'");
            }
            _proto.setResponseBytes(content);
            break;
          // No header check is made here, because parseJSONString validates the content-type
          // itself.
          case JSON:
            _proto.setResponseJSON(parseJSONString(content,contentType));
            break;
          // AUTO chooses from the response header: a missing header or exactly
          // application/octet-stream means bytes, and anything containing application/json goes to
          // parseJSONString. That method still requires the part before the first ';' to be
          // exactly application/json. Any other content-type throws.
          case AUTO:
            if(contentType == null){
              _proto.setResponseBytes(content);
            }else if(contentType.equals("application/octet-stream")){
              _proto.setResponseBytes(content);
            }else if(contentType.contains("application/json")){
              _proto.setResponseJSON(parseJSONString(content,contentType));
            }else{
              throw new ServiceClientException("Response content-type is '" + 
                contentType + "', expected 'application/json' or 'application/octet-stream'");
            }
          break;
        }
        return _proto;
      }
      catch (IOException ex)
      {
        throw new ServiceClientException("Error while decoding response", ex);
      }
    }
  }

  /**
   * A null content-type or one with no parameters decodes as UTF-8. For example,
   * "application/json; charset=ISO-8859-1" splits into two parts, the first part trims to
   * "application/json", Jetty's valueParameters fills m with the parameters, and the bytes are
   * decoded with the named charset.
   */
  public static String parseJSONString(byte[] content, String contentType) 
    throws ServiceClientException
  {
    //Default is utf8
    if(contentType == null){
      return new String(content,Charsets.UTF_8);
    }
    String[] splitContentType = contentType.split(";");
    String jsonContentType = splitContentType[0].trim();
    if(!jsonContentType.equals("application/json"))
    {
      throw new ServiceClientException("Response content-type is '" + 
        contentType + "', expected 'application/json'");
    }

    // If there are no parameters, assume UTF-8
    if(splitContentType.length == 1){
      return new String(content,Charsets.UTF_8);
    }else{
      Map<String, String> m = new HashMap<String,String>();
      HttpFields.valueParameters(contentType, m);
      // Parameters without a charset fall back to UTF-8, and an unknown or malformed charset name
      // is reported as a ServiceClientException.
      Charset encoding = Charsets.UTF_8;
      if(m.containsKey("charset"))
      {
        try{
          encoding = Charset.forName(m.get("charset"));
        }catch (Exception ex){
          throw new ServiceClientException("Response content-type '" + contentType + 
              "' contains invalid charset: " + ex);
        }
      }
      return new String(content,encoding);
    }
  }
  
  /**
   * The request is serialized and posted, and the command fills msg with the decoded response.
   */
  public ServiceClientFuture<ProtoBufExchange> postMessage(ProtoBufExchange msg)
    throws ServiceClientException
  {
    return new ProtobufClientCommand(msg,HttpMethod.POST).submit();
  }
  
  /**
   * GET and DELETE send no body, only the Accept header for the configured encoding.
   */
  public ServiceClientFuture<ProtoBufExchange> getMessage(ProtoBufExchange msg)
    throws ServiceClientException
  {
    return new ProtobufClientCommand(msg,HttpMethod.GET).submit();
  }

  public ServiceClientFuture<ProtoBufExchange> deleteMessage(ProtoBufExchange msg)
    throws ServiceClientException
    {
      return new ProtobufClientCommand(msg,HttpMethod.DELETE).submit();
    }

}
