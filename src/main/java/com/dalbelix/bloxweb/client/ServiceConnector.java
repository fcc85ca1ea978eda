package com.dalbelix.bloxweb.client;

import com.dalbelix.bloxweb.Encoding;

 /**
 * This class serves as a configuration object to create clients<p>
 * 
 * It has the following optional and mutable configuration fields:<br>
 * <ul>
 *  <li>{@link ServiceConnector#setTransport(Transport)} - underlying transport engine to be used (default TCP)</li>
 *  <li>{@link ServiceConnector#setEncoding(Encoding)} - data encoding to be used (default AUTO)</li>
 *  <li>{@link ServiceConnector#setGZIP(boolean)} - whether default HTTP enconding is performed (default true)</li>
 * </ul>
 * and the following *mandatory*:
 * <ul>
 *  <li>{@link ServiceConnector#setURI(String)} - target URI (mandatory)</li>
 * </ul>
 * </p>
 * 
 * @see Transport
 * @see com.dalbelix.bloxweb.client.ServiceConnector
 * @see com.dalbelix.bloxweb.client.ServiceClientFuture
 * @see Encoding
 */
public class ServiceConnector
{
  protected String _uri;
  protected Transport _transport;
  protected Encoding _encoding;
  protected boolean _gzip;
  
  /**
   * Defaults are no URI, no transport until a client is created, AUTO encoding, and gzip on.
   */
  private ServiceConnector(){
    _uri = null;
    _transport = null;
    _encoding = Encoding.AUTO;
    _gzip = true;
  }
  
  /**
   * Creates empty configuration with default values.
   * 
   * @return configuration object
   */
  public static ServiceConnector create()
  {
    return new ServiceConnector();
  }
  
  /**
   * Creates a configuration object with the mandatory 
   * target URI field filled in and defaults set for the
   * others.
   * 
   * @param uri
   * @return configuration object
   */
  public static ServiceConnector create(String uri)
  {
    // setURI returns this, so the chain yields the new connector.
    return create().setURI(uri);
  }
  
  /**
   * Set the request target URI
   * 
   * @param URI
   * @return configuration object
   */
  public ServiceConnector setURI(String URI)
  {
    _uri = URI;
    return this;
  }
  
  
  /**
   * Set the underlying {@link Transport} used by the request
   * 
   * @param transport
   * @return configuration object
   */
  public ServiceConnector setTransport(Transport transport)
  {
    _transport = transport;
    return this;
  }
  
  /**
   * Set the message-body encoding used by services.
   * 
   * @param encoding
   * @return configuration object
   */
  public ServiceConnector setEncoding(Encoding encoding)
  {
    _encoding = encoding;
    return this;
  }
  
  /**
   * Whether to use default HTTP content-encoding.
   * 
   * @param gzip compression
   * @return configuration object
   */
  public ServiceConnector setGZIP(boolean gzip)
  {
    _gzip = gzip;
    return this;
  }
  
  /**
   * If no transport was set, the one from ClientConfigUtils is installed on this connector itself,
   * so every later copy shares it.
   */
  protected void ensureTransport(){
    if (null == _transport)
    {
      setTransport(ClientConfigUtils.getTCPTransport());
    }
  }
  
  // Client creation functions
  
  /**
   * Creates a client able to send {@code ProtoBufExchange} messages. 
   * 
   * @return client instance
   */
  public ProtobufServiceClient createProtobufClient()
  {
    ensureTransport();
    // Each client gets its own copy, so later setters here do not affect clients already made. The
    // Transport object itself is still shared.
    return new ProtobufServiceClient(this.copy());
  }
  
  /**
   * Creates a client able to send {@code DelimExchange} messages. 
   * 
   * @return client instance
   */
  public DelimServiceClient createDelimClient()
  {
    ensureTransport();
    return new DelimServiceClient(this.copy());
  }
  
  /**
   * Creates a client able to send {@code DelimTxnExchange} messages. 
   * 
   * @return client instance
   */
  public DelimTxnServiceClient createDelimTxnClient()
  {
    ensureTransport();
    return new DelimTxnServiceClient(this.copy());
  }
  
  /**
   *  Returns a copy of the configuration object. This implements
   *  a copy constructor. All configuration members are copied, but
   *  the underlying {@link Transport} object used by the connector
   *  is passed as a shallow copy, to ease resource sharing.
   *  
   * @return a copy of the configuration object
   * */
  public ServiceConnector copy()
  {
    // The private constructor sets defaults, and every field is then overwritten, so none of those
    // defaults survive into the copy.
    ServiceConnector result = new ServiceConnector();
    result._encoding = _encoding;
    result._gzip = _gzip;
    result._uri = _uri;
    result._transport = _transport;
    return result;
  }
  
  /**
   * Closes the underlying {@link Transport}, if one is set.
   */
  public void close()
  {
    // Because copies share the transport reference, closing it affects every client created from
    // this connector.
    if (null != _transport)
    {
      _transport.close();
    }
  }
  
  /**
   * returns connector current URI
   * @return URI
   */
  public final String getURI(){
    return _uri;
  }
  
  /**
   * returns connector current transport object
   * @return transport
   */
  public final Transport getTransport()
  {
    return _transport;
  }
  
  /**
   * returns the encoding used by the connector
   * @return encoding used in data interchange
   */
  public final Encoding getEncoding()
  {
    return _encoding;
  }
  
  /**
   * returns the gzip policy used by the connector
   * @return gzip encoding flag
   */
  public final boolean isGzip()
  {
    return _gzip;
  }
}
