/*
 * Sends Jetty HTTP exchanges for service clients. Each instance owns its own HttpClient, while all
 * instances share one started daemon thread pool of up to 225 threads. The constructor sets up a
 * non-blocking select-channel client with optional SSL key and trust store settings and enlarged
 * buffers, and normally starts it. asyncSend gets a future from instrument and then hands the
 * exchange to the client, and close stops only that client.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.util.ThreadUtils;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.http.HttpBuffers;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * {@code Transport} implementation using
 * TCP.
 */
public class TCPTransport extends AbstractTransport
{
  public static final ScheduledExecutorService _sharedExecutor =
      ThreadUtils.newSingleThreadScheduledExecutor(
          "LB Web TCPTransport-Timer", true);
  
  /**
   * At most 225 threads serve every TCPTransport, and this maximum also bounds
   * getConcurrencyCapacity.
   */
  public static final QueuedThreadPool _sharedPool = new QueuedThreadPool(225);
  
  /**
   * Hands jobs to the shared pool. It is not a LifeCycle, so stopping one client does not stop
   * the pool that the other clients still use.
   */
  private static final ThreadPool _sharedPoolView = new ThreadPool() {
    public boolean dispatch(Runnable job) { return _sharedPool.dispatch(job); }
    public void join() throws InterruptedException { _sharedPool.join(); }
    public int getThreads() { return _sharedPool.getThreads(); }
    public int getIdleThreads() { return _sharedPool.getIdleThreads(); }
    public boolean isLowOnThreads() { return _sharedPool.isLowOnThreads(); }
  };
  
  protected final HttpClient _client;
  
  private static final Logger _logger = SystemDLogger.getLogger("TCPTransport");
  
  static {
    // Daemon threads keep the shared pool from holding the JVM open. A start failure here makes
    // class initialization fail, so no TCPTransport can be created.
    _sharedPool.setName(  "LB Web TCPTransport-HTTPClient");
    _sharedPool.setDaemon(true);
    try {
      _sharedPool.start();
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  public TCPTransport(){
    this(null,true);
  }
  public TCPTransport(SSLContext sslContext){
    this(sslContext,true);
  }
  public TCPTransport(boolean start){
    this(null,start);
  }
  
  /**
   * With start set to false, the Jetty client stays stopped until start() is called. A null
   * sslContext leaves Jetty's default SSL settings in place.
   */
  public TCPTransport(SSLContext sslContext,boolean start)
  {
    _client = new HttpClient();
    _client.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);
    _client.setConnectBlocking(false);
    // Allows up to 100 connections per target address, and getConcurrencyCapacity reads this limit
    // back.
    _client.setMaxConnectionsPerAddress(100);
    
    _client.setThreadPool(_sharedPoolView);
    
    setUpBuffers(_client);

    if(null != sslContext){
      _client.setKeyManagerAlgorithm(sslContext.keyManagerAlgorithm);
      _client.setKeyManagerPassword(sslContext.keyManagerPassword);
      _client.setKeyStoreLocation(sslContext.keyStoreLocation);
      _client.setKeyStorePassword(sslContext.keyStorePassword);
      _client.setKeyStoreType(sslContext.keyStoreType);
      _client.setSecureRandomAlgorithm(sslContext.secureRandomAlgorithm);
      _client.setTrustManagerAlgorithm(sslContext.trustManagerAlgorithm);
      _client.setTrustStoreLocation(sslContext.trustStoreLocation);
      _client.setTrustStorePassword(sslContext.trustStorePassword);
      _client.setTrustStoreType(sslContext.trustStoreType);
    }
    
    if(start)
      start();
  }
  
  public final static int default_multiplier = 4;
  
  public final static void setUpBuffers(HttpBuffers buffers) {
    setUpBuffers(buffers, default_multiplier);
  }
  
  /**
   * Multiplies the current request and response buffer and header sizes. For example, a 4096-byte
   * header size becomes 16384 with the default multiplier of 4, and calling the method again on
   * the same buffers multiplies them again. The assert is only checked when assertions are
   * enabled.
   */
  public final static void setUpBuffers(HttpBuffers buffers, int multiplier) {
    assert(multiplier > 0);
    
    buffers.setRequestBufferSize(buffers.getRequestBufferSize()*
                                 multiplier);
   buffers.setRequestHeaderSize(buffers.getRequestHeaderSize()*
                                multiplier);
   buffers.setResponseBufferSize(buffers.getResponseBufferSize()*
                                 multiplier);
   buffers.setResponseHeaderSize(buffers.getResponseHeaderSize()*
                                 multiplier);
  }
  
  /**
   * Retrieves Jetty's client.
   * 
   * @return client
   */
  public final HttpClient getHttpClient()
  {
    return _client;
  }
  
  /**
   * Starts Client.
   * 
   * @return this transport
   */
  public final TCPTransport start(){
     // Any exception from starting Jetty is rethrown unchecked.
     try
      {
        _client.start();
      }
      catch(Exception e)
      {
        throw new RuntimeException(e);
      }
      
      return this;
  }
  
  /**
   * Closes client. Pending requests are aborted.
   */
  @Override
  public void close()
  {
    // Only this transport's client stops, and the shared pool keeps running for the others. A
    // ConcurrentModificationException raised while stopping is logged as a warning instead of
    // being thrown.
    try
    {
      _client.stop();
    }
    catch(ConcurrentModificationException e){
      _logger.warn("TCPTransport caught a ConcurrentModificationException "+
    		  		"while closing. This is caused by internal Jetty issues "+
    		  		"and should be harmless.", e);
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * send requests to Services. 
   */
  @Override
  public ListenableFuture<HttpExchange> asyncSend(HttpExchange exchange)
        throws IOException
  {
    // instrument runs before send, so whatever it attaches to the exchange is in place before the
    // client can start processing it.
    ListenableFuture<HttpExchange> future = instrument(exchange);
    
    _client.send(exchange);
    
    return future;
  }

  @Override
  public boolean isTextual()
  {
    return false;
  }
  
  /**
   * Determines Client Capacity.
   */
  @Override
  public int getConcurrencyCapacity()
  {
    // Returns the smaller of the per-address connection limit and the shared pool's maximum
    // threads; with the settings above that is min(100, 225) = 100.
    return Math.min(_client.getMaxConnectionsPerAddress(), 
      _sharedPool.getMaxThreads());
  }
}
