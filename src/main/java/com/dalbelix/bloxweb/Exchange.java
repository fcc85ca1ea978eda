package com.dalbelix.bloxweb;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request and its response, handled possibly after the servlet call returned; complete() ends
 * the exchange.
 */
public interface Exchange
{
  HttpServletRequest getRequest();

  HttpServletResponse getResponse();

  void complete();
}
