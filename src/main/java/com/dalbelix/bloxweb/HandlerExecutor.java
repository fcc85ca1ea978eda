/*
 * Contract for running a handler for one service: init binds it to a URI and handler config,
 * handle processes a request asynchronously, and getDescriptiveString labels it.
 */
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HandlerExecutor
{
  ListenableFuture<HttpServletResponse> handle(
    ServiceConfig serviceConfig, HttpServletRequest request,
    HttpServletResponse response) throws ServletException, IOException;

  String getDescriptiveString();

  void init(String uri, ConfigMap handlerConfig);
}
