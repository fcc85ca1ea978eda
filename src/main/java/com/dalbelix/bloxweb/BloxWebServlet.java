/*
 * Serves every HTTP request that reaches the catch-all mapping. GET, POST, PUT and DELETE all go
 * to doGeneric(), which resolves a service configuration, suspends the exchange and hands the
 * request to that service's executor; a callback on the returned future completes the response
 * later. OPTIONS requests are answered directly with 200 and CORS headers, which are chosen by the
 * endpoint of the connection and the request path.
 */
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.frontend.FrontEndUtils;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.bloxweb.jetty.RequestLogHandler;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceContext;
import com.dalbelix.common.logging.Logger;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.server.Request;

/**
 * The main servlet, dispatching requests to the services resolved for
 * their paths and answering CORS preflight requests.
 */
public class BloxWebServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private final ServiceContext _ctx;
  private final Logger _logger;
  private final boolean _isDebug;

  public BloxWebServlet(ServiceContext ctx, Logger logger, boolean isDebug)
  {
    _ctx = ctx;
    _logger = logger;
    _isDebug = isDebug;
  }

  public void doOptions(HttpServletRequest req, 
      HttpServletResponse httpServletResponse)
    throws IOException
  {
    // The status is 200 even when no CORS headers are added, for example when the Origin header is
    // missing or matches no rule.
    httpServletResponse.setStatus(HttpServletResponse.SC_OK);

    // enrich with CORS headers
    Request req2 = (Request) req;
    // The casts assume the request object is Jetty's Request, which is needed to reach the
    // connection endpoint.
    String path = req.getPathInfo();

    BloxWebServerEndpoint endpoint = 
      _ctx.getEndpoint(req2.getConnection().getEndPoint());

    String originReq = req.getHeader("Origin");

    if ((originReq != null)
        && (originReq.equals("http://localhost") || originReq.startsWith("http://localhost:")))
    {
      CORSSupport.addHeadersForLocalhost(req, httpServletResponse);
    }
    else if (originReq != null && _ctx.getCorsRules().hasCorsRule(endpoint, path)
        && CORSSupport.isOriginAllowed(
          _ctx.getCorsRules().getCorsRule(endpoint, path).getAllowedOriginList(), originReq))
    {
      Specification.CORSRule rule = _ctx.getCorsRules().getCorsRule(endpoint, path);
      CORSSupport.addHeaders(rule, req, httpServletResponse);
    }
  }
  
  public void doPost(HttpServletRequest request,
      HttpServletResponse httpServletResponse) throws ServletException,
      IOException
  {
    doGeneric(request, httpServletResponse);
  }
  
  public void doPut(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    doGeneric(req, resp);
  }
 
  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    doGeneric(req, resp);
  }

  /**
    * Delete is handled the same way as the other methods.
    */
  protected void doDelete(HttpServletRequest request, 
      HttpServletResponse httpServletResponse)
    throws ServletException, IOException
  {
    doGeneric(request, httpServletResponse);
  }

  public void doGeneric(HttpServletRequest request,
      HttpServletResponse response) throws ServletException,
      IOException
  {
    // When no service resolves, the request is only written to the request log and the method
    // returns without invoking any handler.
    Optional<ServiceConfig> serviceConfigOpt = FrontEndUtils.resolveService(_ctx, (Request) request, response);

    if (!serviceConfigOpt.isPresent())
    {
      RequestLogHandler.log((Request) request);
      return;
    }

    ServiceConfig serviceConfig = serviceConfigOpt.get();
    BaseExchange exchange = new BaseExchange(request, response);
    // Suspending lets the response finish after this method returns, when the callback registered
    // below completes the exchange.
    exchange.suspend();

    try
    {
      ListenableFuture future = 
        _ctx.getHandlerExecutor(serviceConfig).handle(serviceConfig, 
          request, response);

      // The callback writes the outcome once the future finishes; the catch blocks below handle
      // only exceptions thrown synchronously while starting the handler.
      HandlerUtils.addExchangeCallback(_logger, exchange, response, future, 
        _isDebug);
    }
    /*
     * HttpException carries an HTTP response code, so it is reported to the
     * client as an error message.
     */
    catch (HttpException e)
    {
      _logger.warn("handler invocation resulted in exception (code: LB_WEB_HANDLER_HTTP_EXCEPTION)", e);

      // Writing is skipped when the response is already committed or the exchange is already
      // completed, so a response is never written twice.
      if (!response.isCommitted() && !exchange.isCompleted()) 
      {
        HandlerUtils.writeResponseErrorMessage(response, e, _isDebug);
        exchange.complete();
      }
    }
    /*
     * Anything else is unexpected and answered with an internal server
     * error.
     */
    catch (Exception e)
    {
      _logger.error("handler invocation resulted in exception (code: LB_WEB_HANDLER_ERROR)", e);
      
      // This is the same guard as above; the client receives only a bare 500 status with no
      // message.
      if (!response.isCommitted() && !exchange.isCompleted()) 
      {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        exchange.complete();
      }
    }
  }
}
