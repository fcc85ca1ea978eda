/*
 * Holds one immutable HTTP request or response and turns it to and from wire bytes using Jetty. A
 * Builder gathers the fields through its setters, from raw bytes (Jetty's HttpParser calls back
 * into HttpMessageEventHandler, which calls the builder's setters), or from a Jetty HttpExchange.
 * build() hands the builder to the private constructor. The constructor adds a Host header to
 * HTTP/1.1+ requests that lack one, fixes Content-Length to match the body, and freezes the
 * headers. serialize() writes the start line, headers and body through an HttpGenerator into an
 * in-memory stream.
 */
package com.dalbelix.bloxweb.http;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpGenerator;
import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.http.HttpVersions;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jetty.io.SimpleBuffers;
import org.eclipse.jetty.io.bio.StreamEndPoint;

/**
 * Container for HTTP Messages which may be a request or response. Content defaults to empty 
 * if not present. Method and reason may be null depending on whether 
 * this message is a request or response.
 */
public final class HttpMessage implements com.dalbelix.bloxweb.mq.QueueMessage {
  
  /**
   * A null _method marks a response; _status and _reason only matter for responses.
   */
  private final String _version;
  private final String _method;
  private final String _url;
  private final int _status;
  private final String _reason;
  private final byte[] _content;
  /**
   * Keys keep the case they were added with, so lookups such as "Host" must match that case
   * exactly.
   */
  private final ImmutableMap<String, String> _headers;
  
  /**
   * A Builder for constructing HttpMessage objects.
   */
  public static class Builder {
  
    private String _version;
    private String _method;
    private String _url;
    private int _status;
    private String _reason;
    private byte[] _content;
    /**
     * Adding a key that is already present replaces the earlier value. build() also edits this map
     * in place to set Host and Content-Length.
     */
    private Map<String, String> _headers = new HashMap<String, String>();
    
    public Builder setVersion(String version) {
      _version = version;
      return this;
    }

    public Builder setMethod(String method) {
      _method = method;
      return this;
    }

    public Builder setURL(String url) {
      _url = url;
      return this;
    }

    public Builder setStatus(int status) {
      _status = status;
      return this;
    }

    public Builder setReason(String reason) {
      _reason = reason;
      return this;
    }

    /**
     * The array is stored as passed; it is cloned only when build() runs.
     */
    public Builder setContent(byte[] content) {
      _content = content;
      return this;
    }

    /**
     * Adds a header field to the builder.
     */
    public Builder addHeader(String key, String value) {
      _headers.put(key, value);
      return this;
    }
    
    /**
     * Matches on a substring of the value. For example, "Connection" set to "keep-alive, Upgrade"
     * contains "Upgrade".
     */
    protected boolean headerContains(String key, String value) {
      if(_headers.containsKey(key)) {
        return _headers.get(key).contains(value);
      }
      return false;
    }
    
    public Builder() {
      super();
    }

    /**
     * Builds a message from bytes.
     */
    public Builder(byte[] message) {
      super();
      // As the parser reads the start line, headers and content, the event handler writes them
      // into this builder.
      HttpParser parser = new HttpParser(new ByteArrayBuffer(message), 
                                         new HttpMessageEventHandler(this));
      try {
        parser.parse();
      }
      catch (IOException e) {
        // Wrapped so the constructor needs no throws clause.
        throw new RuntimeException("Error parsing an HTTP message from bytes.",e);
      }
    }
    
    /**
     * Builds a request from an Exchange.
     */
    public Builder(HttpExchange exchange) {
      // Turns the exchange's version ordinal back into its text form, such as "HTTP/1.1".
      setVersion(HttpVersions.CACHE.get(exchange.getVersion()).toString());
      
      if (exchange.getMethod() != null)
        setMethod(exchange.getMethod());

      if (exchange.getRequestURI() != null)
        setURL(exchange.getRequestURI());

      // Content is copied only when present. Otherwise it stays null, so build() gives an empty
      // body and no Content-Length header.
      if (exchange.getRequestContent() != null && exchange.getRequestContent().hasContent())
        setContent(exchange.getRequestContent().asArray());

      HttpFields fields = exchange.getRequestFields();
      
      @SuppressWarnings("rawtypes")
      Enumeration fieldNames = fields.getFieldNames();
      
      // Each field name yields one string value, so every header name ends up as a single map
      // entry.
      while (fieldNames.hasMoreElements()) {
        String fieldName = (String)fieldNames.nextElement();
        String fieldValue = fields.getStringField(fieldName);
        _headers.put(fieldName, fieldValue);
      }
      
      // Without a Host field, the exchange's address string fills it in.
      if (!fields.containsKey("Host") && exchange.getAddress() != null) {
        _headers.put("Host", exchange.getAddress().toString());
      }
    }
    
    /**
     * Construct an HttpMessage from this Builder's accumulated members.
     */
    public HttpMessage build() {
      // Each call changes this builder's header map, so a later build from the same builder sees
      // the Host and Content-Length added before.
      return new HttpMessage(this);
    }

    @Override
    public String toString() {
      return "Builder [_version=" + _version + ", _method=" + _method
          + ", _url=" + _url + ", _status=" + _status + ", _reason="
          + _reason + ", _content=" + Arrays.toString(_content) + ", _headers="
          + _headers + "]";
    }
    
  }

  private HttpMessage(Builder builder) {
    _version     = builder._version;
    _method      = builder._method;
    _url         = builder._url;
    _status      = builder._status;
    _reason      = builder._reason;
    
    if (HttpVersions.CACHE.getOrdinal(_version) >= HttpVersions.HTTP_1_1_ORDINAL
        && !builder._headers.containsKey("Host")
        && this.isRequest()) {
      String theHost = "";
      try {
        URI uri = new URI(_url);
        theHost = uri.getHost();
        if (theHost == null) {
          theHost = "";
        }
      }
      catch (URISyntaxException e) {
        throw new RuntimeException(
          "Could not create a SimpleHttpMessage b/c the given host URL is an invalid URI: " 
          + _url, e);
      }
      builder._headers.put("Host", theHost);
    }
    
    // A null body becomes an empty array, and any Content-Length supplied is dropped.
    if (builder._content == null) {
      builder._headers.remove("Content-Length");
      _content = new byte[0];
    }
    else {
      // The body is cloned so later changes to the caller's array don't reach this message.
      // Content-Length always reflects the byte count and overrides any given value: a 5-byte body
      // gives "5".
      _content = builder._content.clone();
      builder._headers.put("Content-Length", Integer.toString(_content.length));
    }
    
    // The copy is taken after the Host and Content-Length changes so it includes them.
    _headers     = ImmutableMap.copyOf(builder._headers);
  }
  
  /**
   * True if this message is a request, false otherwise. 
   */
  public boolean isRequest() {
    // Only the method decides this; a status set on the builder doesn't make a message a response.
    return _method != null;
  }
  
  /**
   * True if this message is a response, false otherwise. 
   */
  public boolean isResponse() {
    return _method == null;
  }
  
  /**
   * Returns true if the header contains the given value.
   */
  public boolean headerContains(String key, String value) {
    if(_headers.containsKey(key)) {
      return _headers.get(key).contains(value);
    }
    return false;
  }

  /**
   * @return the version
   */
  public String getVersion() {
    return _version;
  }

  /**
   * @return the method
   */
  public String getMethod() {
    return _method;
  }

  /**
   * @return the status
   */
  public int getStatus() {
    return _status;
  }

  /**
   * @return the reason
   */
  public String getReason() {
    return _reason;
  }

  /**
   * @return the url
   */
  public String getURL() {
    return _url;
  }

  /**
   * @return the content
   */
  public String getContentAsString() {
    // Decoded as UTF-8 whatever the Content-Type says.
    return new String(_content, Charsets.UTF_8);
  }

  public byte[] getContent() {
    // Returns a copy so callers cannot change the stored body.
    return _content.clone();
  }
  
  /**
   * @return the headers
   */
  public ImmutableMap<String, String> getHeaders() {
    return _headers;
  }
  
  /**
   * @return A copy of the headers as an HttpFields
   */
  private HttpFields getHeadersAsHttpFields() {
    // A new HttpFields is built on each call, so the generator never holds a reference to
    // _headers.
    HttpFields fields = new HttpFields();
    for(Map.Entry<String, String> header: _headers.entrySet()) {
      fields.add(header.getKey(), header.getValue());
    }
    
    return fields;
  }
  
  /**
   * Returns a String serialization of the HTTP data.
   */
  public String serializeToString() {  
    return new String(serialize(), Charsets.UTF_8);
  }

  /**
   * Serializes this HTTP Message into one suitable for the wire.
   */
  private byte[] _serialize() throws IOException {
    // The header buffer is 6 KB and the body buffer 16 KB.
    SimpleBuffers buf = createSimpleBuffers();
  
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    // The input side is an empty stream because the endpoint is only written to.
    StreamEndPoint endPoint = 
      new StreamEndPoint(new ByteArrayInputStream(new byte[0]), baos);
    
    HttpGenerator generator = new HttpGenerator(buf, endPoint);
    
    // The start line must be set before writeBody completes the header.
    writeStatus(generator);
    
    writeBody(generator, _content);
    
    // Pushes anything still buffered into baos before its bytes are read.
    generator.flushBuffer();
        
    return baos.toByteArray();
  }
  
  /*  
   *  Helper method for serialize()
   */
  private SimpleBuffers createSimpleBuffers()
  {
    ByteArrayBuffer header = new ByteArrayBuffer(6 * 1024);
    ByteArrayBuffer body   = new ByteArrayBuffer(16 * 1024);
    SimpleBuffers buf      = new SimpleBuffers(header, body);
    
    return buf;
  }
  
  /*
   * Helper method for serialize()
   */
  private void writeStatus(HttpGenerator generator)
  {
    // Converts the version text back into the ordinal the generator expects.
    generator.setVersion(HttpVersions.CACHE.getOrdinal(_version));
    
    if (isRequest()) {
      generator.setRequest(_method, _url);
    }
    else {
      generator.setResponse(getStatus(), getReason());
    }
  }  
  
  /*
   * Helper method for serialize()
   */
  private void writeBody(HttpGenerator generator, byte[] body) throws IOException 
  {
    HttpFields fields = getHeadersAsHttpFields();
    
    // The body is added first and marked as the last content, so completeHeader can write the
    // headers and then the whole body.
    if (body != null)
      generator.addContent(new ByteArrayBuffer(body), true); // buffer the body
    
    // Passing true tells the generator that all content has been added.
    generator.completeHeader(fields, true); // and flush
  }

  /**
   * Serializes this HTTP Message into one suitable for the wire.
   * @throws RuntimeException if an IOException occurs
   */
  public byte[] serialize() {
    try {
      return _serialize();
    }
    catch (IOException e) {
      // Rethrown unchecked so callers of serialize need not handle IOException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode hashes the body by its bytes, matching the Arrays.equals check in equals.
    return Objects.hashCode(_version, _method, _url, _status, _reason, Arrays.hashCode(_content), _headers);
  }

  /**
   * Equality determined by content.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    else if (obj == null) {
      return false;
    }
    else if (getClass() != obj.getClass()) {
      return false;
    }
    else {
      HttpMessage other = (HttpMessage) obj;
      return Objects.equal(_version, other._version)
          && Objects.equal(_method, other._method)
          && Objects.equal(_url, other._url)
          && Objects.equal(_status, other._status)
          && Objects.equal(_reason, other._reason)
          && Arrays.equals(_content, other._content)
          && Objects.equal(_headers, other._headers);
    }
  }

}
