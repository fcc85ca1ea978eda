/*
 * Sends delimited-file requests through the connector: PUT or POST imports and GET exports, each
 * optionally inside a DelimTxn. Every call builds an anonymous ServiceClientCommand. Its
 * createExchange picks the exchange type through getExchangeForOutput, then sets the method, the
 * URL from getURL and the headers. Its onResponse wraps the status in a DelimTxnPart and registers
 * that part with the transaction when a location id is returned. After submitting, the output is
 * closed once the future completes, unless the transaction is async, in which case closing is left
 * to the transaction.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.base.Functions;
import com.google.common.util.concurrent.Futures;
import com.dalbelix.bloxweb.URIUtils;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.net.HttpMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.client.CachedExchange;

public class DelimServiceClient extends AbstractServiceClient
{

  protected DelimServiceClient(ServiceConnector connector)
  {
    super(connector);
  }

  /**
   * Each put and post overload forwards to createImportFileCommand. A missing output or
   * transaction is passed as empty, and a null argument also becomes empty through ofNullable.
   */
  public ServiceClientFuture<Void> putDelimitedFile(DelimImportOptions input)
    throws ServiceClientException
  {
    return createImportFileCommand(
        HttpMethod.PUT, input, Optional.empty(), Optional.empty());
  }

  public ServiceClientFuture<Void> putDelimitedFile(DelimImportOptions input,
      DelimTxn txn) throws ServiceClientException
  {
    return createImportFileCommand(
        HttpMethod.PUT, input, Optional.empty(), Optional.ofNullable(txn));
  }

  public ServiceClientFuture<Void> putDelimitedFile(DelimImportOptions input,
      DelimOutputOptions output) throws ServiceClientException
  {
    return createImportFileCommand(
        HttpMethod.PUT, input, Optional.ofNullable(output), Optional.empty());
  }

  public ServiceClientFuture<Void> putDelimitedFile(DelimImportOptions input,
      DelimOutputOptions output, DelimTxn txn) throws ServiceClientException
  {
    return createImportFileCommand(
        HttpMethod.PUT, input, Optional.ofNullable(output),
        Optional.ofNullable(txn));
  }

  public ServiceClientFuture<Void> postDelimitedFile(DelimImportOptions input)
    throws ServiceClientException
  {
    return createImportFileCommand(
        HttpMethod.POST, input, Optional.empty(), Optional.empty());
  }

  public ServiceClientFuture<Void> postDelimitedFile(DelimImportOptions input,
      DelimTxn txn) throws ServiceClientException
  {
    return createImportFileCommand(
        HttpMethod.POST, input, Optional.empty(), Optional.ofNullable(txn));
  }

  public ServiceClientFuture<Void> postDelimitedFile(DelimImportOptions input,
      DelimOutputOptions output) throws ServiceClientException
  {
    return createImportFileCommand(
        HttpMethod.POST, input, Optional.ofNullable(output), Optional.empty());
  }

  public ServiceClientFuture<Void> postDelimitedFile(DelimImportOptions input,
      DelimOutputOptions output, DelimTxn txn) throws ServiceClientException
  {
    return createImportFileCommand(
        HttpMethod.POST, input, Optional.ofNullable(output),
        Optional.ofNullable(txn));
  }

  /**
   * The output must not be null here, since createExchange calls methods on it directly.
   */
  public ServiceClientFuture<DelimTxnPart> getDelimitedFile(
      DelimOutputOptions output, DelimTxn txn) throws ServiceClientException
  {
    ServiceClientFuture<DelimTxnPart> future =
      new ServiceClientCommand<DelimTxnPart, CachedExchange>()
      {
        @Override
        public CachedExchange createExchange() throws ServiceClientException
        {
          // The transaction is told the method before the exchange and URL are built, because
          // getURL also reads and advances its file count.
          if (txn != null)
            txn.attemptSetMethod(HttpMethod.GET);
          CachedExchange exchange =
              getExchangeForOutput(
                  Optional.ofNullable(output), Optional.ofNullable(txn));

          // For a file destination this opens and caches the stream now. The returned value itself
          // is not used.
          output.getOutputStream(); // forces initialization

          exchange.setMethod("GET");
          URIUtils.setURL(
              exchange,
              getURL(Optional.ofNullable(txn), Optional.of(true), null));

          exchange.addRequestHeader("Accept", output.getContentType());
          // Gzip acceptance falls back to the connector's gzip setting when the output does not
          // specify one.
          if (output.acceptGzipEncoding(_connector.isGzip()))
            exchange.addRequestHeader("Accept-Encoding", "gzip");
          // getExchangeForOutput may already have added the URI header for a URI-only output, so
          // this check keeps the URI and key headers from being added twice.
          boolean uriHeadersSet =
            exchange.getRequestFields().containsKey("x-blox-response-content-uri");
          if (output.hasURI() && !uriHeadersSet)
            exchange.addRequestHeader(
                "x-blox-response-content-uri", output.getURI().toString());
          if (output.hasEncKey() && !uriHeadersSet)
            exchange.addRequestHeader(
                "x-blox-response-content-enckey", output.getEncKey());
          return exchange;
        }

        @Override
        public DelimTxnPart onResponse(CachedExchange exchange)
          throws ServiceClientException
        {
          // A location id is read only when a transaction was given, and the part is added to the
          // transaction only if the response carried one.
          Optional<String> locationId =
            (txn == null)
              ? Optional.empty()
              : Optional.ofNullable(getLocationId(exchange));
          DelimTxnPart part =
            DelimTxnPart.create(
                _connector, Optional.ofNullable(output),
                Optional.ofNullable(txn), locationId, Optional.empty(),
                exchange.getResponseStatus());
          if (locationId.isPresent())
            txn.addPart(part);
          return part;
        }
      }.submit();

    // end/close should be invoked as part of transaction
    if (txn == null || !txn.isAsync())
      output.close(future);

    return future;
  }

  /**
   * Three cases decide the exchange type. A stream with a synchronous transaction, or with none,
   * gets an OutputStreamExchange that is told whether the output is gzipped. A stream with an
   * async transaction gets a plain CachedExchange. A URI gets its target carried in request
   * headers. An output with neither a stream nor a URI is rejected.
   */
  static CachedExchange getExchangeForOutput(
      Optional<DelimOutputOptions> _outputIn, Optional<DelimTxn> iTxn)
  {
    if (!_outputIn.isPresent())
      return new CachedExchange(true);

    DelimOutputOptions out = _outputIn.get();
    CachedExchange exchange;
    if (out.hasOutputStream())
    {
      if (iTxn.isPresent() && iTxn.get().isAsync())
        exchange = new CachedExchange(true);
      else
        exchange =
          new OutputStreamExchange(out, out.isGzipped());
    }
    else if (out.hasURI())
    {
      exchange = new CachedExchange(true);
      exchange.addRequestHeader(
          "x-blox-response-content-uri", out.getURI().toString());
      if (out.hasEncKey())
        exchange.addRequestHeader(
            "x-blox-response-content-enckey", out.getEncKey());
    }
    else
    {
      throw new UsageException(
          "DelimOutputOptions must specify either an"
              + " output stream or a URI.");
    }
    return exchange;
  }

  /**
   * The transform replaces the resulting DelimTxnPart with null, so callers of put and post only
   * learn completion or failure.
   */
  protected ServiceClientFuture<Void> createImportFileCommand(
      final HttpMethod method, final DelimImportOptions input,
      final Optional<DelimOutputOptions> output,
      final Optional<DelimTxn> txn) throws ServiceClientException
  {
    return new ServiceClientFuture<Void>(
        Futures.transform(
            importFile(method, input, output, txn), Functions.constant(null)));
  }

  public ServiceClientFuture<DelimTxnPart> importFile(final HttpMethod method,
      final DelimImportOptions input, final Optional<DelimOutputOptions> output,
      final Optional<DelimTxn> txn) throws ServiceClientException
  {
    ServiceClientFuture<DelimTxnPart> future =
      new ServiceClientCommand<DelimTxnPart, CachedExchange>()
      {
        @Override
        public CachedExchange createExchange() throws ServiceClientException
        {
          if (txn.isPresent())
            txn.get().attemptSetMethod(method);
          CachedExchange exchange = getExchangeForOutput(output, txn);

          exchange.setMethod(method.toString());
          // With no output, or a content type other than text/csv, this yields false, which
          // becomes tdx_return_errors=0. A CSV output set to return errors only on error yields
          // empty, which becomes on_error. Any other CSV output yields true, and getURL then adds
          // no parameter.
          Optional<Boolean> returnErrors =
            !output.isPresent()
                || !"text/csv".equals(output.get().getContentType())
              ? Optional.of(false)
              : output.get().getReturnErrorsOnErrorsOnly()
                ? Optional.empty()
                : Optional.of(true);
          URIUtils.setURL(exchange, getURL(txn, returnErrors, input.getAbortOnError()));
          exchange.addRequestHeader("Content-Type", input.getContentType());
          if (output.isPresent())
            exchange
                .addRequestHeader("Accept", output.get().getContentType());

          // gzippedInput records whether the input is already compressed, while gzipIn decides
          // whether Content-Encoding: gzip is declared.
          boolean gzippedInput = input.isGzipped();
          boolean gzipIn = input.contentGzipEncoding(_connector.isGzip());
          if (gzipIn)
            exchange.addRequestHeader("Content-Encoding", "gzip");
          // Unlike GET, the default here is whether the input was gzipped, not the connector
          // setting.
          if (output.isPresent() && output.get().acceptGzipEncoding(gzippedInput))
          {
            exchange.addRequestHeader("Accept-Encoding", "gzip");
          }
          // A URI input is sent by reference in a header with no body. Byte input is encoded into
          // the body. Input with neither sends no body.
          if (input.hasURI())
          {
            exchange.addRequestHeader(
                "x-blox-content-uri", input.getURI().toString());
          }
          else if (input.hasBytes())
          {
            try
            {
              // The last argument is true only when the gzip header is set and the bytes are not
              // already gzipped.
              encode(exchange, input.getBytes(), gzipIn && !gzippedInput);
            }
            catch (IOException e)
            {
              throw new ServiceClientException("Error while encoding file", e);
            }
          }
          return exchange;
        }

        @Override
        public DelimTxnPart onResponse(CachedExchange exchange)
          throws ServiceClientException
        {
          Optional<String> locationId =
            (txn.isPresent() && txn.get().isAsync())
              ? Optional.of(getLocationId(exchange))
              : Optional.empty();
          // When the header is present, errors are reported only if its value is exactly "true".
          // When it is absent, the result stays empty.
          Optional<Boolean> importErrors =
            exchange.getResponseFields().containsKey("x-blox-tdx-import-errors")
              ? Optional
                  .of("true".equals(exchange.getResponseFields().getStringField(
                      "x-blox-tdx-import-errors")))
              : Optional.empty();
          DelimTxnPart part =
            DelimTxnPart.create(
                _connector, output, txn, locationId, importErrors,
                exchange.getResponseStatus());
          if (locationId.isPresent())
            txn.get().addPart(part);
          return part;
        }
      }.submit();

    // Async transactions keep the output open, because closing is handled as part of the
    // transaction.
    if (output.isPresent() && !(txn.isPresent() && txn.get().isAsync()))
      output.get().close(future);
    return future;
  }

  protected String getURL(
      Optional<DelimTxn> txn, Optional<Boolean> returnErrors, Boolean abortOnError)
  {
    Map<String, String> parameters = new HashMap<String, String>();
    if (txn.isPresent())
    {
      DelimTxn iTxn = txn.get();
      parameters.put("txn", iTxn.getTransactionId());
      // Reading and incrementing the count under the transaction's lock gives each concurrent file
      // its own order. For example, a count of 2 yields txn_order=2 and leaves the count at 3.
      synchronized (iTxn)
      {
        parameters.put("txn_order", Integer.toString(iTxn.getFileCount()));
        iTxn.incFileCount();
      }
    }

    if (!returnErrors.isPresent())
      parameters.put("tdx_return_errors", "on_error");
    else if (!returnErrors.get())
      parameters.put("tdx_return_errors", "0");

    // A null value adds no parameter. True becomes tdx_allow_partial_import=0 and false becomes 1.
    if (abortOnError != null)
    {
      if (abortOnError)
        parameters.put("tdx_allow_partial_import", "0");
      else
        parameters.put("tdx_allow_partial_import", "1");
    }

    return URIUtils.addParameters(_connector.getURI(), parameters);
  }

}
