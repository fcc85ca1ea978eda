/*
 * Represents one part of a DelimTxn. It holds the optional transaction, part id, output options
 * and import-error flag, together with the HTTP status seen last. When both a transaction and a
 * part id are given, create points a copied connector at "<transaction URL>/<part id>", so the GET
 * in getFile reaches that part. getFile streams the part as CSV into the output stream of the
 * options, and only for async transactions.
 */
package com.dalbelix.bloxweb.client;

import com.dalbelix.bloxweb.URIUtils;

import java.util.Optional;

import org.eclipse.jetty.client.CachedExchange;

public class DelimTxnPart extends AbstractServiceClient
{
  final Optional<DelimTxn> _txn;
  final Optional<DelimOutputOptions> _options;
  final Optional<String> _partId;
  final Optional<Boolean> _importErrors;
  /**
   * Starts as -1 when created through the five-argument create; the onResponse of getFile
   * overwrites it with the real status.
   */
  int _responseStatus;

  static DelimTxnPart create(ServiceConnector connector,
                             Optional<DelimOutputOptions> options,
                             Optional<DelimTxn> txn,
                             Optional<String> partId,
                             Optional<Boolean> importErrors)
  {
    return create(connector, options, txn, partId, importErrors, -1);
  }

  static DelimTxnPart create(ServiceConnector connector,
                             Optional<DelimOutputOptions> options,
                             Optional<DelimTxn> txn,
                             Optional<String> partId,
                             Optional<Boolean> importErrors,
                             int responseStatus)
  {
    // With either value missing, the given connector is used unchanged and its URI is not
    // rewritten.
    if (txn.isPresent() && partId.isPresent())
    {
      connector = connector.copy().setURI(
          txn.get().getTransactionURL() + "/" + partId.get());
    }
    return new DelimTxnPart(connector, options, txn, partId,
        importErrors, responseStatus);
  }

  private DelimTxnPart(ServiceConnector connector,
      Optional<DelimOutputOptions> options, Optional<DelimTxn> txn, 
      Optional<String> partId, Optional<Boolean> importErrors, int responseStatus)
  {
    super(connector);

    _options = options;
    _txn = txn;
    _partId = partId;
    _importErrors = importErrors;
    _responseStatus = responseStatus;
  }

  public int getResponseStatus()
  {
    return _responseStatus;
  }

  public Optional<String> getPartId()
  {
    return _partId;
  }

  public Optional<DelimTxn> getTxn()
  {
    return _txn;
  }

  public Optional<DelimOutputOptions> getOptions()
  {
    return _options;
  }

  public Optional<Boolean> getImportErrors()
  {
    return _importErrors;
  }

  public Boolean hasImportErrors()
  {
    // An absent flag counts as no import errors.
    return _importErrors.isPresent() && _importErrors.get();
  }

  public boolean canGetFile()
  {
    // Checks the same conditions as getFile, so true means getFile will not throw
    // IllegalArgumentException.
    return _txn.isPresent() && _txn.get().isAsync() && _partId.isPresent() ? 
           (_options.isPresent() && _options.get().hasOutputStream() ? true : false) : false;
  }

  public ServiceClientFuture<Void> getFile() throws ServiceClientException
  {
    if (_txn.isPresent() && _txn.get().isAsync() && _partId.isPresent())
    {
      if (_options.isPresent() && _options.get().hasOutputStream())
      {
        ServiceClientFuture<Void> future =
            new ServiceClientVoidCommand<CachedExchange>()
          {
            public CachedExchange createExchange()
                throws ServiceClientException
            {
              // The response body is written into the options' stream; the isGzipped flag is
              // handed to OutputStreamExchange along with it.
              CachedExchange exchange = new OutputStreamExchange(
                  _options.get().getOutputStream(), _options.get().isGzipped());

              exchange.setMethod("GET");

              URIUtils.setURL(exchange, _connector.getURI());
              exchange.addRequestHeader("Accept", "text/csv");

              // Gzip is requested only when the options accept it for the connector's gzip
              // setting, which DelimTxn.getPartFile(options, partId, useGzip) controls.
              if (_options.isPresent() && _options.get().acceptGzipEncoding(_connector.isGzip()))
                exchange.addRequestHeader("Accept-Encoding", "gzip");

              return exchange;
            }

            @Override 
            public Void onResponse(CachedExchange exchange) throws ServiceClientException
            {
              // The status is recorded before the default handling, so getResponseStatus reflects
              // it even if super.onResponse throws.
              _responseStatus = exchange.getResponseStatus();
              return super.onResponse(exchange);
            }
          }.submit();

        // Called right after submit, before any response arrives, with the pending future handed
        // to the options.
        _options.get().close(future);

        return future;
      }
  
      // Reached when the options are absent or hold no output stream.
      throw new IllegalArgumentException(
          "Can only get part file if the output options contains a stream.");
    }

    // Reached when the transaction is absent, the transaction is not async, or there is no part
    // id, although the message names only the async case.
    throw new IllegalArgumentException(
        "Can only get part file for asynchronous transactions.");
  }

  public String toString()
  {
    return "partId: " + _partId + "\ntxn: " + _txn + "\noptions: " + _options + "\nimportErrors: " + _importErrors;
  }
}
