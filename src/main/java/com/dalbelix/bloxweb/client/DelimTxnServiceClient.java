/*
 * Starts transactions and lists them on the transaction service. start POSTs to "<URI>/start",
 * adding async=true when asked. It reads the new id through getLocationId and wraps it in a
 * DelimTxn that has its own connector copy and remembers the async choice. getTransactionList GETs
 * the service root and returns the raw body text.
 */
package com.dalbelix.bloxweb.client;

import com.dalbelix.bloxweb.URIUtils;

import java.io.UnsupportedEncodingException;

import org.eclipse.jetty.client.ContentExchange;

public class DelimTxnServiceClient extends AbstractServiceClient
{
  public static final String ASYNC_PARAM_KEY = "async";

  protected DelimTxnServiceClient(ServiceConnector connector)
  {
    super(connector);
  }

  public ServiceClientFuture<DelimTxn> start() throws ServiceClientException
  {
    // The no-argument form starts a synchronous transaction.
    return start(false);
  }

  public ServiceClientFuture<DelimTxn> start(final boolean async) throws ServiceClientException
  {
    return new ServiceClientCommand<DelimTxn, ContentExchange>()
    {
      public ContentExchange createExchange()
      {
        // The true flag asks Jetty's ContentExchange to keep the response headers, unlike the
        // other exchanges built in these files.
        ContentExchange exchange = new ContentExchange(true);
        exchange.setMethod("POST");

        // Not passed through URIUtils.clean, unlike the URL in getTransactionList.
        StringBuilder url = new StringBuilder(_connector.getURI());
        url.append("/start");

        if (async)
        {
          url.append("?").append(ASYNC_PARAM_KEY).append("=true");
        }

        URIUtils.setURL(exchange, url.toString());
        return exchange;
      }

      public DelimTxn onResponse(ContentExchange exchange)
      {
        String transactionId = getLocationId(exchange);

        // A missing id fails the returned future with this RuntimeException.
        if (transactionId == null)
          throw new RuntimeException(
              "Server did not return a transaction id.");

        // each transaction gets its own copy of the connector
        return new DelimTxn(DelimTxnServiceClient.this,
                            _connector.copy(),
                            transactionId,
                            async);
      }
    }.submit();
  }

  public ServiceClientFuture<String> getTransactionList()
      throws ServiceClientException
  {
    return new ServiceClientCommand<String, ContentExchange>()
    {
      public ContentExchange createExchange()
      {
        ContentExchange exchange = new ContentExchange();
        exchange.setMethod("GET");

        URIUtils.setURL(exchange, URIUtils.clean(_connector.getURI()));

        return exchange;
      }

      public String onResponse(ContentExchange exchange)
          throws ServiceClientException
      {
        try
        {
          return exchange.getResponseContent();
        }
        catch (UnsupportedEncodingException e)
        {
          // A decoding failure fails the future instead of yielding a result.
          throw new RuntimeException("Failed to get transaction list", e);
        }
      }
    }.submit();
  }
}
