/*
 * Guava function that sets one fixed header name and value on a Jetty exchange and returns that
 * same exchange, so it can be composed with other request functions.
 */
package com.dalbelix.bloxweb.client;

import com.google.common.base.Function;

import org.eclipse.jetty.client.HttpExchange;

public class SetHeaderFunction implements
    Function<HttpExchange, HttpExchange>
{
  private String _name, _value;
  
  public SetHeaderFunction(String name, String value)
  {
    _name = name;
    _value = value;
  }
  
  @Override
  public HttpExchange apply(HttpExchange exchange)
  {
    exchange.setRequestHeader(_name, _value);
    return exchange;
  }

}
