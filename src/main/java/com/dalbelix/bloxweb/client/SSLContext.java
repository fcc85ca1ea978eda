package com.dalbelix.bloxweb.client;

import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The SSL settings of a TCP transport, all handed to the HTTP client. The defaults are Jetty's
 * own, so only the settings a config names change anything.
 */
public class SSLContext
{
  public String keyStoreLocation = null;
  public String keyStorePassword = null;
  public String keyStoreType = "JKS";
  public String keyManagerAlgorithm = SslContextFactory.DEFAULT_KEYMANAGERFACTORY_ALGORITHM;
  public String keyManagerPassword = null;
  public String trustStoreLocation = null;
  public String trustStorePassword = null;
  public String trustStoreType = "JKS";
  public String trustManagerAlgorithm = SslContextFactory.DEFAULT_TRUSTMANAGERFACTORY_ALGORITHM;
  public String secureRandomAlgorithm = null;
}
