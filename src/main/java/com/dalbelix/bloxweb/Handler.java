/*
 * Contract for a request handler: handle processes a servlet request asynchronously and returns a
 * future typed as the caller's response class.
 */
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.handler.ServiceHandler;
import com.dalbelix.bloxweb.handler.async.AsyncSerializationParameters;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Handler extends ServiceHandler
{
  <T extends HttpServletResponse> ListenableFuture<T> handle(
    HttpServletRequest request, T response)
    throws ServletException, IOException;


  /**
   * Returns fresh default parameters for each request; handlers override it to vary serialization
   * per request.
   */
  default AsyncSerializationParameters getSerializationParameters(
    HttpServletRequest request)
  {
    return new AsyncSerializationParameters();
  }
}
