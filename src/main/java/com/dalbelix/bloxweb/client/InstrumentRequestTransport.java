/*
 * Wraps another Transport and runs a function on each exchange before passing it to that
 * transport's send or asyncSend. close, isTextual and getConcurrencyCapacity are passed on
 * unchanged, so the wrapper reports the wrapped transport's capacity to DelimTxn.commit.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

import org.eclipse.jetty.client.HttpExchange;

public class InstrumentRequestTransport
  implements Transport
{
  private Transport _wrapped;
  private Function<HttpExchange, HttpExchange> _function;

  public InstrumentRequestTransport(Transport wrapped, 
      Function<HttpExchange, HttpExchange> function)
  {
    _wrapped = wrapped;
    _function = function;
  }

  public ListenableFuture<HttpExchange> asyncSend(HttpExchange exchange)
    throws IOException
  {
    // The exchange that gets sent is whatever the function returns, which may be the same object
    // or a replacement.
    HttpExchange instrumentedExchange = _function.apply(exchange);
    return _wrapped.asyncSend(instrumentedExchange);
  }

  public HttpExchange send(HttpExchange exchange)
    throws IOException, InterruptedException
  {
    HttpExchange instrumentedExchange = _function.apply(exchange);
    return _wrapped.send(instrumentedExchange);
  }

  public void close()
  {
    _wrapped.close();
  }

  public boolean isTextual()
  {
    return _wrapped.isTextual();
  }

  public int getConcurrencyCapacity()
  {
    return _wrapped.getConcurrencyCapacity();
  }
}
