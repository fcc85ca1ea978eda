/*
 * Builds an embedded Jetty HTTP server from the main config and runs it until it stops. run()
 * nests the handlers from the inside out: a servlet context with the echo, SAML, Google sign-in
 * and catch-all servlets, then the WebSocket front end, then the request log, and optionally a
 * statsd handler on the outside. Each "tcp:" config section becomes one connector and registers a
 * BloxWebServerEndpoint with the shared ServiceContext. The context's internal services start, and
 * an optional workspace rescan runs, before the connectors are attached and the server starts.
 */
package com.dalbelix.bloxweb;

import com.dalbelix.bloxweb.authentication.GoogleSignInHandler;
import com.dalbelix.bloxweb.authentication.saml.SAMLConfig;
import com.dalbelix.bloxweb.authentication.saml.SAMLMetaServlet;
import com.dalbelix.bloxweb.authentication.saml.SAMLRequestServlet;
import com.dalbelix.bloxweb.authentication.saml.SAMLResponseServlet;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.TCPTransport;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.frontend.WebSocketFrontEnd;
import com.dalbelix.bloxweb.jetty.NCSARequestLog;
import com.dalbelix.bloxweb.jetty.RequestLogHandler;
import com.dalbelix.bloxweb.jetty.StatsdHandler;
import com.dalbelix.bloxweb.service.ServiceContext;
import com.dalbelix.common.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.nio.InheritedChannelConnector;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class BloxWebServer
{
  private final Config _config;
  private final ServiceContext _ctx;
  private final Logger _logger;
  /**
   * When empty, the request log is built with its default constructor and given only a file
   * prefix; when present, the log file path is placed inside this directory.
   */
  private final Optional<File> _accessLogDir;

  public BloxWebServer(Optional<File> accessLogDir, ServiceContext ctx)
  {
    _accessLogDir = accessLogDir;
    _ctx = ctx;
    _config = ctx.getMainConfig();
    _logger = ctx.getLogger();
  }

  /**
   * Blocks the calling thread until the server stops, because server.join() waits for it; any
   * failure during setup or while running is logged and rethrown as a RuntimeException.
   */
  public void run()
  {
    try
    {
      boolean isDebug = _config.getBoolError("debug");
      ServletContextHandler servletContextHandler = 
        new ServletContextHandler(ServletContextHandler.SESSIONS);

      servletContextHandler.setContextPath("/");
      servletContextHandler.setMaxFormContentSize(_config.getIntError("max_form_content_bytes"));
      servletContextHandler.addServlet(
          new ServletHolder(new EchoFileServlet()), "/echofile");
      ServletHolder toplevel = new ServletHolder(new BloxWebServlet(_ctx,
          _logger, isDebug));
      servletContextHandler.addServlet(toplevel, "/*");


      processSAMLSections(servletContextHandler);
      processGoogleSections(servletContextHandler);
      
      // Requests pass through the wrappers from the outermost one in, so the WebSocket front end
      // sees each request before the servlet context does.
      WebSocketFrontEnd webSocket = new WebSocketFrontEnd(_ctx);
      webSocket.setHandler(servletContextHandler);

      NCSARequestLog requestLog;

      if (!_accessLogDir.isPresent())
        requestLog = new NCSARequestLog();
      else
        requestLog = new NCSARequestLog(
              new File(_accessLogDir.get(), 
                "lb-web-server-access-yyyy_mm_dd.log").getPath());

      // The prefix is set only in the default-constructor case; with a directory, the file name
      // already comes from the path given above.
      if (!_accessLogDir.isPresent())
        requestLog.setPrefix("lb-web-server-access");

      requestLog.setRetainDays(90);
      requestLog.setAppend(true);
      requestLog.setExtended(true);

      requestLog.setLogTimeZone(LogUtils.getTimeZone(_config.getString("log_timezone")).getID());
      requestLog.setLogLatency(true);

      RequestLogHandler requestLogHandler = new RequestLogHandler(requestLog);
      requestLogHandler.setHandler(webSocket);

      HandlerWrapper handler = requestLogHandler;

      // The statsd handler wraps the request log handler and replaces it as the outermost handler;
      // without a "statsd" section the request log handler stays outermost.
      if (_config.hasSection("statsd"))
      {
        Section statsd = _config.getSection("statsd");
        String prefix = statsd.getStringError("prefix");
        String host = statsd.getStringError("hostname");
        int port = statsd.getIntError("port");
        StatsdHandler statsdHandler = 
          new StatsdHandler(prefix, host, port);
        statsdHandler.setHandler(requestLogHandler);
        handler = statsdHandler;
      }

      HandlerList handlerList = new HandlerList();
      handlerList.addHandler(handler);
      
      ClientConfigUtils.configureTCPThreadPool(_config);

      List<AbstractConnector> connectors = getConnectors();

      // The pool is sized as the configured thread count plus two per core, e.g.
      // http_server_threads = 50 on 4 cores gives 50 + 8 = 58 threads.
      int coreCount = Runtime.getRuntime().availableProcessors();
      int maxThreads = _config.getIntError("http_server_threads") + 
        coreCount * 2;
      QueuedThreadPool threadPool = new QueuedThreadPool(maxThreads);
      threadPool.setName("LB Web HttpServer");

      Server server = new Server();
      server.setThreadPool(threadPool);
      server.setSendServerVersion(false);
      server.setHandler(handlerList);

      // Endpoints were already registered while the connectors were built, and the connectors are
      // only attached after this and the optional rescan, so no request is accepted before both
      // finish.
      _ctx.startInternalServices();

      if (_config.getBoolError("scan_workspaces_on_startup"))
        _ctx.rescanAll(_config.getStringError("scan_workspaces"));

      server.setConnectors(connectors.toArray(new Connector[connectors.size()]));
      server.start();
      _logger.info("lb web-server initialized and ready to accept requests (code: LB_WEB_INIT_COMPLETE)");
      server.join();
      _logger.info("lb web-server terminated (code: LB_WEB_TERMINATED)");
    } catch (Throwable t)
    {
      // Throwable is caught so that Errors are logged with the init error code as well, before
      // being wrapped.
      _logger.error("Failed to start lb web-server (code: LB_WEB_INIT_ERROR)", t);
      throw new RuntimeException("Failed to start lb web-server", t);
    }
  }

  /**
   * Registers one set of SAML servlets for each section whose name starts with "saml:", in the
   * order the config returns the section names.
   */
  private void processSAMLSections(ServletContextHandler servletContextHandler)
  {
    for (String sectionName : _config.getSectionNames())
    {
      if (sectionName.startsWith("saml:"))
      {
        registerSAMLSection(servletContextHandler, _config.getSection(sectionName));
      }
    }
  }

  /**
   * Registers a Google sign-in servlet for each section whose name starts with "google-signin:".
   */
  private void processGoogleSections(
      ServletContextHandler servletContextHandler)
  {
    for (String sectionName : _config.getSectionNames())
    {
      if (sectionName.startsWith("google-signin:"))
      {
        registerGoogleSection(servletContextHandler, _config.getSection(sectionName));
      }
    }
  }

  /**
   * The section supplies three URL paths; one SAMLConfig is shared by the meta, request and
   * response servlets, and only the response servlet gets the authentication provider. A failure
   * is rethrown with the section name attached.
   */
  private void registerSAMLSection(ServletContextHandler servletContextHandler,
      Section section)
  {
    String requestURL = section.getStringError("request");
    String responseURL = section.getStringError("response");
    String metaURL = section.getStringError("meta");

    try
    {
      SAMLConfig config = SAMLConfig.fromConfig(section);

      servletContextHandler.addServlet(
          new ServletHolder(new SAMLMetaServlet(config, _logger)),
          metaURL);

      servletContextHandler.addServlet(
          new ServletHolder(new SAMLRequestServlet(config, _logger)),
          requestURL);

      servletContextHandler.addServlet(
          new ServletHolder(new SAMLResponseServlet(
              _ctx.getAuthenticationProvider(),
              config,
              _logger)),
          responseURL);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Could not register SAML " +
          "configuration for section " + section.getSectionName(), e);
    }
  }

  /**
   * The servlet is always mapped to the fixed path "/google-signin", whatever the section is
   * called; the whole section is handed to the handler.
   */
  private void registerGoogleSection(
      ServletContextHandler servletContextHandler,
      Section section)
  {
    try
    {
      servletContextHandler.addServlet(new ServletHolder(
        new GoogleSignInHandler(_ctx.getAuthenticationProvider(), section, _logger)),
        "/google-signin");
    }
    catch (Exception e)
    {
      throw new RuntimeException("Could not register Google SignIn configuration " +
          "for section " + section.getSectionName(), e);
    }
  }


  /**
   * Builds one connector per "tcp:" section. If there are none, it throws, and run() wraps that as
   * a startup failure.
   */
  private List<AbstractConnector> getConnectors()
  {
    List<AbstractConnector> connectors = new ArrayList<AbstractConnector>();

    for (String sectionName : _config.getSectionNames())
    {
      if (sectionName.startsWith("tcp:"))
      {
        Section section = _config.getSection(sectionName);
        connectors.add(getTcpConnector(section));
      }
    }
    
    if (connectors.isEmpty())
      throw new RuntimeException("No tcp connectors are configured");

    // The available cores minus one are split evenly among the connectors, rounding down, e.g. 8
    // cores and 2 connectors give 7 / 2 = 3 acceptors each; 1 core gives 0, which is raised to 1.
    int acceptors = (Runtime.getRuntime().availableProcessors() - 1) / 
      connectors.size();
    
    if (acceptors == 0)
      acceptors = 1;
    
    for (AbstractConnector connector : connectors)
    {
      connector.setAcceptors(acceptors);
    }

    return connectors;
  }

  private AbstractConnector getTcpConnector(Section section)
  {
    AbstractConnector connector = null;

    // SSL is off when the "ssl" key is absent or false; "inherited" then selects a connector on an
    // inherited channel, and otherwise a plain select-channel connector is used.
    if (!section.contains("ssl") || !section.getBoolError("ssl"))
    {
      if (section.contains("inherited") && section.getBoolError("inherited"))
      {
        connector = new InheritedChannelConnector();
      }
      else if (section.contains("detect_disconnect") && section.getBoolError("detect_disconnect"))
      {
        // detect_disconnect uses the same connector as the default
        connector = new SelectChannelConnector();
      }
      else
      {
        connector = new SelectChannelConnector();
      }
    }
    else
    {
      // The SSL connector reads two store paths and three passwords from the section and allows
      // TLS renegotiation.
      SslSelectChannelConnector sslConnector = new SslSelectChannelConnector();
      sslConnector.setTruststore(
          section.getStringError("truststore_path"));
      sslConnector.setKeystore(
          section.getStringError("keystore_path"));
      sslConnector.setTrustPassword(
          section.getStringError("truststore_password"));
      sslConnector.setPassword(
          section.getStringError("keystore_password"));
      sslConnector.setKeyPassword(
          section.getStringError("keymanager_password"));
      sslConnector.setAllowRenegotiate(true);
      connector = sslConnector;
    }

    // optional, Maximum Idle Time for connections. This limits the time (in 
    // milliseconds), a connection will be maintained when waiting for 
    // another HTTP request.
    if (section.contains("tcp_server_max_idle_time"))
    {
      connector.setMaxIdleTime(section.getIntError("tcp_server_max_idle_time"));
    }

    // Port and host are set before TCPTransport adjusts the buffers and before the port is read
    // back for the endpoint.
    connector.setPort(section.getIntError("port"));
    connector.setHost(section.getStringError("address"));

    TCPTransport.setUpBuffers(connector);
    
    // The endpoint id is the section name without "tcp:", e.g. "tcp:public" gives "public".
    // requires_authentication defaults to false, and an empty groups list makes the endpoint serve
    // "lb:web:no-group".
    BloxWebServerEndpoint endpoint = 
      new BloxWebServerEndpoint(section.getSectionName().substring("tcp:".length()), 
          "tcp", 
          connector.getPort(), 
          section.getList("groups"), 
          section.getBool("requires_authentication", false));

    // The servlet later asks this same context for the endpoint of a request's connection when it
    // picks CORS rules.
    _ctx.register(endpoint);

    return connector;
  }
}
