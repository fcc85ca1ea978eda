/*
 * Serves administrative protobuf requests against the shared service context: handle casts the
 * incoming message, and doPost runs each sub-request present in it, in a fixed order, writing each
 * result into one shared response builder. A UsageException ends processing with status 400 and
 * any other throwable with status 500; in both cases the message text is placed in the response
 * next to whatever results were already set. init must run first, since it stores the context that
 * the operations read and the maintenance file paths that activation requests later use to mark
 * the web app on or off. All work runs synchronously, so handle returns an already-completed
 * future.
 */
package com.dalbelix.bloxweb;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.ConfigUtils;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.bloxweb.service.ScanRequest;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceContext;
import com.dalbelix.bloxweb.service.ServiceMapScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminHandler extends ProtoBufHandler
{
  /**
   * Context captured in init; it is null until then, and the sub-request handlers read it.
   */
  private ServiceContext _ctx;
  /**
   * Set only when both maintenance_file and maintenance_directory are configured; its content is
   * copied to the target file on deactivation.
   */
  private Optional<File> sourceMaintenanceFile = Optional.empty();
  /**
   * Whether this file exists is the activation state: present means deactivated. When empty,
   * activation requests are rejected with a UsageException.
   */
  private Optional<File> targetMaintenanceFile = Optional.empty();

  public AdminHandler()
  {
    super("Admin");
  }

  @Override
  public void description(StringBuilder out)
  {
    out.append("<li>AdminHandler</li>");
  }

  @Override
  public void init(Section config, ServiceConfig ctx)
  {
    super.init(config, ctx);
    _ctx = ctx.getContext();

    // maintenance_touch is consulted only when the file and directory pair is incomplete. Example:
    // maintenance_file /a/down.html with maintenance_directory /www gives the target
    // /www/down.html, keeping the source file's name.
    if (config.isSome("maintenance_file") && config.isSome("maintenance_directory"))
    {
      this.sourceMaintenanceFile = Optional.ofNullable(
          config.getFileError("maintenance_file"));
      File targetMaintenanceDir = config.getDirectoryError("maintenance_directory");

      this.targetMaintenanceFile = Optional.ofNullable(
          new File(targetMaintenanceDir, sourceMaintenanceFile.get().getName()));

      // Equal paths would make activation delete the source file itself.
      if (sourceMaintenanceFile.get().equals(targetMaintenanceFile.get()))
        throw new UsageException("Source and target maintenance files must not be the same.");
    }
    else if (config.isSome("maintenance_touch"))
    {
      // Made absolute so that getParentFile is not null for a bare name such as "down", which a
      // relative File without a separator would return.
      File target = new File(config.getStringError("maintenance_touch")).getAbsoluteFile();

      // Only the directory must exist; the file itself is created by Files.touch on deactivation.
      if (!target.getParentFile().exists())
        throw new UsageException("directory does not exist: "
           + target.getParentFile().getAbsolutePath());

      this.targetMaintenanceFile = Optional.ofNullable(target);
    }
  }


  @Override
  public void stop()
  {

  }

  /**
   * These two builders tell the base class which message types to parse requests into and build
   * responses from; the cast to Admin.Request in handle depends on the first.
   */
  @Override
  protected Message.Builder getRequestBuilder()
  {
    return Admin.Request.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return Admin.Response.newBuilder();
  }

  @Override
  public ListenableFuture<ProtoBufExchange> handle(
      HttpServletRequest request,
      HttpServletResponse response,
      ProtoBufExchange exchange
  )
  throws IOException, InvalidRequestException
  {
    Admin.Request req = (Admin.Request)exchange.getRequestMessage();

    // One builder collects the results of all sub-requests, so a single request can, for example,
    // list services and handlers at once.
    Admin.Response.Builder responseMessage = Admin.Response.newBuilder();
    // An exception in one sub-request skips the remaining ones, but fields already set on the
    // builder by earlier ones still go into the response.
    try
    {
      doPost(req, responseMessage);
    }
    catch (UsageException ex)
    {
      // A UsageException marks a malformed or inapplicable request and is reported as 400.
      _logger.error("usage exception", ex);
      responseMessage.setException(ex.getMessage());
      exchange.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
    catch (Throwable ex)
    {
      // Anything else, including IllegalArgumentException from a missing config or jar file, is
      // reported as 500.
      _logger.error("admin error", ex);
      responseMessage.setException(ex.getMessage());
      exchange.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    // Set on both success and failure, so the client receives the exception text along with the
    // status.
    exchange.setResponseMessage(responseMessage.build());

    return Futures.immediateFuture(exchange);
  }

  private void doPost(Admin.Request req, Admin.Response.Builder responseMessage)
      throws IOException
  {
    // Order matters when several sub-requests are combined: stop runs before start, so a request
    // carrying both clears services and then rescans, and spec and list then see the result.
    // Activation is handled last.
    if (req.hasStop())
    {
      stop(req.getStop());
    }

    if (req.hasStart())
    {
      start(req.getStart());
    }

    if (req.hasSpec())
    {
      spec(req.getSpec(), responseMessage);
    }

    if (req.hasList())
    {
      listServices(responseMessage);
    }

    if (req.hasListHandlers())
    {
      listHandlers(req.getListHandlers(), responseMessage);
    }

    if (req.hasListEndpoints())
    {
      listEndpoints(responseMessage);
    }

    if (req.hasInstallHandlers())
    {
      installHandlers(req.getInstallHandlers(), responseMessage);
    }

    if (req.hasInstallConfig())
    {
      installConfig(req.getInstallConfig(), responseMessage);
    }

    if (req.hasConfig())
    {
      config(req.getConfig(), responseMessage);
    }

    if (req.hasEnable())
    {
      enable(req.getEnable());
    }

    if (req.hasDisable())
    {
      disable(req.getDisable());
    }

    if (req.hasActivation())
    {
      activation(req.getActivation());
    }
  }

  /**
   * The config path takes precedence when both config and jar are given. Missing files raise
   * IllegalArgumentException, which handle reports as 500 rather than 400.
   */
  private void installHandlers(Admin.InstallHandlerRequest req, Admin.Response.Builder responseMessage)
  {
    if (req.hasConfig() || req.hasJar())
    {
      List<String> handlers = null;
      if (req.hasConfig())
      {
        String configFileLocation = req.getConfig();
        File configFile = new File(configFileLocation);

        if (!configFile.exists())
        {
          throw new IllegalArgumentException(
            "config file '" + configFileLocation + "'" + "does not exist");
        }

        _logger.info("installing handlers from '" + configFileLocation + "'");
        Config config = new Config(configFile);
        handlers = _ctx.getHandlerMap()
          .load(config, HandlerMap.LoadingAction.DECORATE);
      }
      else if (req.hasJar())
      {
        File jarFile = new File(req.getJar());

        if (!jarFile.exists())
        {
          throw new IllegalArgumentException(
            "jar file '" + jarFile + "'" + "does not exist");
        }

        _logger.info("installing handlers from '" + jarFile + "'");

        handlers = _ctx.getHandlerMap().loadFromJar(jarFile);
      }

      if (handlers != null)
      {
        Admin.InstallHandlerResponse.Builder ihr =
          Admin.InstallHandlerResponse.newBuilder();

        for (String handler : handlers)
        {
          ihr.addHandler(handler);
          _logger.info("installed handler for '" + handler + "'");
        }

        responseMessage.setInstallHandlers(ihr.build());
      }
    }
    else
    {
      throw new IllegalArgumentException(
        "Request to load handlers does not contain config nor jar.");
    }
  }

  /**
   * Unlike installHandlers, this also registers the config's static workspaces and rescans them.
   * From a jar, the config is read out of the jar and handler classes are resolved through a new
   * class loader over that jar, whose parent is this class's loader.
   */
  private void installConfig(Admin.InstallConfigRequest req, Admin.Response.Builder responseMessage)
  {
    Config conf = null;
    List<String> handlers = null;

    if (req.hasConfig())
    {
      _logger.info("installing config from '" + req.getConfig() + "'");
      conf = new Config(new File(req.getConfig()));
      handlers = _ctx.getHandlerMap().load(conf,
          HandlerMap.LoadingAction.DECORATE);
    }
    else if (req.hasJar())
    {
      _logger.info("installing config from jar in '" + req.getJar() + "'");
      try
      {
        File jarFile = new File(req.getJar());
        conf = new Config(ConfigUtils.getConfigFromJar(jarFile));

        URLClassLoader cl = new URLClassLoader(
            new URL[]{jarFile.toURI().toURL()},
            getClass().getClassLoader());

        handlers = _ctx.getHandlerMap().loadFromJar(conf, cl);
      }
      catch (MalformedURLException ex)
      {
        // toURL fails only for a path that cannot form a URL; that is reported as a usage error,
        // so the client gets 400.
        throw new UsageException("Could not find jar " + req.getJar());
      }
    }
    else
    {
      throw new UsageException("Install Config request needs a config or a jar.");
    }

    // conf is non-null here because the only path that leaves it null throws above.
    List<String> workspaces = _ctx.addStaticWorkspaces(conf);

    // Rescans only when the config added workspaces; any failure is rewrapped as a UsageException
    // so the client gets 400.
    if (!workspaces.isEmpty())
      try
      {
        _ctx.rescan(workspaces);
      }
      // FIXME: Throwable is far too broad.
      catch (Throwable e)
      {
        throw new UsageException(e.getMessage());
      }

    Admin.InstallConfigResponse.Builder icr = Admin.InstallConfigResponse.newBuilder();

    for (String handler : handlers)
    {
      icr.addHandler(handler);
      _logger.info("installed handler for '" + handler + "'");
    }

    // Only names still marked static after the rescan are reported.
    for (String workspace : workspaces)
    {
      if (_ctx.isStaticWorkspace(workspace))
        icr.addWorkspace(workspace);
    }

    responseMessage.setInstallConfig(icr.build());
  }

  private void listHandlers(Admin.ListHandlersRequest req, Admin.Response.Builder responseMessage)
  {
    // The presence of get_config, not its value, turns on config output; the value then picks
    // local keys (LOCAL) or all keys.
    boolean includeConfig = req.hasGetConfig();
    Set<String> handlerIds;

    Admin.ListHandlersResponse.Builder handlerMessages =
        Admin.ListHandlersResponse.newBuilder();

    HandlerMap handlerMap = _ctx.getHandlerMap();
    // Copied into a TreeSet so handlers are listed by id in alphabetical order, e.g. "admin"
    // before "login".
    handlerIds = new TreeSet<String>(handlerMap.getHandlers());

    for (String handlerId : handlerIds)
    {
      // With an id filter the list holds at most that one handler, or is empty for an unknown id;
      // no error is raised.
      if (req.hasId())
        if (!handlerId.equals(req.getId()))
          continue;

      Admin.HandlerInstance.Builder hb = Admin.HandlerInstance
          .newBuilder()
          .setId(handlerId)
          .setClassname(handlerMap.getHandlerClass(handlerId).getName());

      if (includeConfig)
      {
        Section conf = handlerMap.getConfig(handlerId);
        // FIXME: don't dig into internals of ConfigMap to get keys
        Set<String> confKeys =
            req.getGetConfig() == Admin.ListHandlersRequest.ConfigKind.LOCAL
            ? conf.getKeys()
            : conf.getAllKeys();
        for (String key : confKeys)
        {
          hb.addConfig(Admin.Config
            .newBuilder()
            .setKey(key)
            .setValue(conf.getString(key)));
        }
      }

      handlerMessages.addHandler(hb);
    }

    responseMessage.setListHandlers(handlerMessages.build());
  }

  private void listEndpoints(Admin.Response.Builder responseMessage)
  {
    Admin.ListEndpointsResponse.Builder er =
        Admin.ListEndpointsResponse.newBuilder();

    // Endpoints are ordered by id; since a TreeSet treats a comparison result of zero as a
    // duplicate, two endpoints sharing an id would be listed once.
    Set<BloxWebServerEndpoint> sortedEndpoints =
        new TreeSet<BloxWebServerEndpoint>(
          new Comparator<BloxWebServerEndpoint>()
          {
            @Override
            public int compare(BloxWebServerEndpoint a, BloxWebServerEndpoint b)
            {
              return a.getId().compareTo(b.getId());
            }
          });

    sortedEndpoints.addAll(_ctx.getEndpoints());

    for (BloxWebServerEndpoint ep : sortedEndpoints)
    {
      Admin.EndpointInstance.Builder eb = Admin.EndpointInstance.newBuilder()
          .setId(ep.getId())
          .setType(ep.getType())
          .addAllGroup(ep.getGroupNames());

      // Port and authenticated are set only when applicable, so an absent authenticated flag means
      // the endpoint does not require authentication.
      if (ep.hasPort())
        eb.setPort(ep.getPort());

      if (ep.requiresAuthentication())
        eb.setAuthenticated(true);

      er.addEndpoint(eb.build());
    }

    responseMessage.setListEndpoints(er.build());
  }

  private void listServices(Admin.Response.Builder responseMessage)
  {
    Admin.ListServicesResponse.Builder listResponseMessage =
      Admin.ListServicesResponse.newBuilder();

    // Services are listed by prefix; sortedCopy sorts a new list and leaves the map's collection
    // as it is.
    Ordering<ServiceConfig> sorter = Ordering.from(
        new Comparator<ServiceConfig>()
        {
          @Override
          public int compare(ServiceConfig a, ServiceConfig b)
          {
            return a.getPrefix().compareTo(b.getPrefix());
          }
        });

    for (ServiceConfig serviceConfig
        : sorter.sortedCopy(_ctx.getServiceMap().all()))
    {
      Specification.ServiceInstance.Builder sr =
        Specification.ServiceInstance.newBuilder();
      if (serviceConfig.hasWorkspace())
        sr.setWorkspace(serviceConfig.getWorkspaceString());
      sr.setService(serviceConfig.getProtoServiceConfig());
      // The runtime disabled status is added after setService so the copied service message
      // carries it too.
      if (serviceConfig.hasDisabledStatus())
        sr.getServiceBuilder().setDisabledStatus(
            serviceConfig.getDisabledStatus());
      listResponseMessage.addConfig(sr.build());
    }

    responseMessage.setList(listResponseMessage.build());
  }

  private void spec(Admin.ServiceSpecRequest req, Admin.Response.Builder responseMessage)
      throws IOException
  {
    // A missing endpoint becomes null, which makes the lookup search every endpoint.
    Admin.Specification spec = getServiceSpecification(
        req.getService(),
        req.getHttpMethod(),
        req.hasEndpoint() ? req.getEndpoint() : null);

    responseMessage.setSpec(
        Admin.ServiceSpecResponse.newBuilder()
            .setSpec(spec)
            .build());
  }

  /**
   * Empty workspace and request lists make rescanWorkspaces rescan everything.
   */
  private void start(Admin.StartServiceRequest req)
  {
    List<String> configOnlyWorkspaces = req.getWorkspaceList();
    List<Admin.ScanRequest> scanRequests = req.getRequestList();
    rescanWorkspaces(configOnlyWorkspaces, scanRequests);
  }

  /**
   * With both lists empty every service is removed; otherwise setServices is given an empty
   * service list for the named config and host workspaces, removing only those.
   */
  private void stop(Admin.StopServiceRequest req)
  {
    List<String> configOnlyWorkspaces = req.getWorkspaceList();
    List<String> hostWorkspaces = req.getHostWorkspaceList();
    // If no workspaces are provided, simply clear the whole map.
    if (configOnlyWorkspaces.isEmpty() && hostWorkspaces.isEmpty())
    {
      _ctx.getServiceMap().clear(_ctx.getEndpoints());
    }
    else
    {
      // remove services served from HOST in the specified workspaces
      _ctx.getServiceMap().setServices(
        new HashSet<String>(configOnlyWorkspaces),
        new HashSet<String>(hostWorkspaces),
        Collections.<ServiceConfig>emptyList(),
        _ctx.getEndpoints());
    }
  }

  /**
   * Rescans the workspaces in the list
   */
  private void rescanWorkspaces(List<String> configOnlyWorkspaces,
      List<Admin.ScanRequest> scanRequests)
  {
    // Config-only names become requests with just a config workspace; each explicit scan request
    // also carries its host workspaces, turns off ignoring a missing schema, and sets load flags
    // only when present, leaving the ScanRequest defaults otherwise.
    try
    {
      ServiceMapScanner scanner = _ctx.getServiceMapScanner();

      if (configOnlyWorkspaces.isEmpty() && scanRequests.isEmpty())
      {
        scanner.rescanAll(_ctx);
      }
      else
      {
        List<ScanRequest> requests = new ArrayList<ScanRequest>();

        for (String wsname: configOnlyWorkspaces)
        {
          ScanRequest ws = new ScanRequest();
          ws.setConfigWorkspace(wsname);
          requests.add(ws);
        }

        for (Admin.ScanRequest req : scanRequests)
        {
          ScanRequest ws = new ScanRequest();
          ws.setConfigWorkspace(req.getWorkspace());
          ws.setHostWorkspaces(req.getHostWorkspaceList());
          ws.ignoreMissingSchema(false);
          if (req.hasLoadServices())
            ws.loadServices(req.getLoadServices());
          if (req.hasLoadCors())
            ws.loadCorsRules(req.getLoadCors());
          if (req.hasLoadRealms())
            ws.loadAuthenticationRealms(req.getLoadRealms());
          requests.add(ws);
        }
        scanner.rescan(_ctx, requests);
      }
    }
    // Don't wrap UsageExceptions, so the user sees that the request was
    // ill-formed.
    catch (UsageException usageEx)
    {
      // Rethrown unchanged so handle maps it to 400.
      throw usageEx;
    }
    catch (Throwable t)
    {
      // FIXME: Throwable is too broad.
      _logger.error("Error rescanning workspaces", t);
      // Other failures are logged and wrapped, so handle reports them as 500.
      throw new RuntimeException(t);
    }
  }

  /**
   * Retrieves the service config at the specified address. If endpoint is null,
   * the service is searched across all endpoints.
   */
  private ServiceConfig getServiceConfig(String svc, String method,
      String endpoint)
  {
    //
    // resolve endpoint and service to configuration
    //
    return (endpoint == null)
      ? _ctx.getServiceMap().searchConfig(svc, method)
      : _ctx.getServiceMap().findConfig(_ctx.getEndpointById(endpoint), svc,
          method);
  }

  /**
   * Checks if the service is provided at the given address and throws a
   * UsageException if it isn't.
   *
   * @see getServiceConfig
   */
  private ServiceConfig ensureService(String svc, String method,
      String endpoint)
  {
    // A null result means the service was not found, or, when searching without an endpoint, was
    // not unique, as the messages below state.
    ServiceConfig serviceConfig = getServiceConfig(svc, method, endpoint);

    if (serviceConfig == null)
    {
      if (endpoint != null)
        throw new UsageException("service '" + svc
          + "'does not exist in endpoint '" + endpoint + "'");
      else
        throw new UsageException("service '" + svc
          + "'does not exist or is not unique across endpoints");
    }
    else
    {
      // Initialization is forced here so callers such as spec can read protocol descriptors right
      // away.
      return serviceConfig.ensureInitialized();
    }
  }

  private Admin.Specification getServiceSpecification(String svc, String method,
      String endpoint)
      throws IOException
  {
    ServiceConfig serviceConfig = ensureService(svc, method, endpoint);

    // The request protocol is always required; the response protocol is required only when the
    // service declares one.
    if (serviceConfig.getRequestProtocol() == null)
    {
      throw new IllegalArgumentException(
        "service handler has not provided a request protocol descriptor: " +
        serviceConfig.getHandlerId());
    }

    if (serviceConfig.hasResponseProtocol() &&
        serviceConfig.getResponseProtocol() == null)
    {
      throw new IllegalArgumentException(
        "service handler has not provided a response protocol descriptor: " +
        serviceConfig.getHandlerId());
    }

    Admin.Specification.Builder specBuilder =
      Admin.Specification.newBuilder();

    specBuilder.setRequestMessageName(
      serviceConfig.getRequestDescriptor().getFullName());

    // Descriptors are serialized to bytes so they can be carried in the response message.
    ByteArrayOutputStream descriptorOut =
      new ByteArrayOutputStream();

    serviceConfig.getRequestProtocol()
      .writeTo(descriptorOut);

    specBuilder.setRequestDescriptor(
      ByteString.copyFrom(descriptorOut.toByteArray()));

    if (serviceConfig.hasResponseProtocol())
    {
      specBuilder.setResponseMessageName(
        serviceConfig.getResponseDescriptor().getFullName());

      // A fresh stream is needed; reusing the first would put the request descriptor bytes in
      // front of the response descriptor.
      descriptorOut = new ByteArrayOutputStream();

      serviceConfig.getResponseProtocol()
      .writeTo(descriptorOut);

      specBuilder.setResponseDescriptor(
          ByteString.copyFrom(descriptorOut.toByteArray()));
    }

    return specBuilder.build();
  }

  private void config(Admin.ConfigUpdateRequest cur,
                      Admin.Response.Builder responseMessage)
  {
    if (cur.hasLog())
    {
      Admin.ConfigUpdateRequest.Log log = cur.getLog();
      boolean enable = log.getEnabled();
      String cat = log.getCategory();
      _logger.info("log " + cat + " " + enable);
      // An unknown category does not throw: it sets exception text on the response while the
      // status stays unchanged, and the database log level and monitor parts below still run.
      // Example: category "foo" yields "unknown log category: foo".
      if (cat.equals("messages"))
      {
        GlobalConfig.setLogMessages(enable);
      }
      else if (cat.equals("exception-details"))
      {
        GlobalConfig.setLogExceptionDetails(enable);
      }
      else if (cat.equals("profile"))
      {
        GlobalConfig.setProfile(enable);
      }
      else if (cat.equals("http"))
      {
        GlobalConfig.setLogHttp(enable);
      }
      else if (cat.equals("tdx"))
      {
        GlobalConfig.setLogTDXGeneratedRules(enable);
      }
      else
      {
        responseMessage.setException("unknown log category: " +
          log.getCategory());
      }
    }

    if (cur.hasDatabaseLogLevel())
    {
      String loglevel = cur.getDatabaseLogLevel();
      // allow "" as signal for clearing the log level
      if ("".equals(loglevel))
      {
        loglevel = null;
      }
      _logger.info("database loglevel " + loglevel);
      GlobalConfig.setDatabaseLogLevel(loglevel);
    }

    if (cur.hasMonitor())
    {
      handleMonitors(cur, responseMessage);
    }
  }

  private void handleMonitors(Admin.ConfigUpdateRequest cur,
                              Admin.Response.Builder responseMessage)
  {
    // Reads the current monitor set, global when no workspace name is given and otherwise for that
    // workspace, edits a copy and writes it back. Example: current {a, b} with remove and [b]
    // gives {a}; remove with an empty list gives {}; without remove, [c] gives {a, b, c}.
    // Duplicates collapse, and the response lists the set in HashSet order.
    List<String> predicateNames = cur.getPredicateNameList();
    String wsName = cur.hasWsName() ? cur.getWsName() : null;

    Set<String> monitorPredicates =
        Sets.newHashSet(wsName == null ?
            GlobalConfig.getMonitorPredicates() :
            GlobalConfig.getMonitorPredicates(wsName));

    // A remove flag that is absent or false means add.
    if (cur.hasRemove() && cur.getRemove() == true)
    {
      if (predicateNames.size() == 0)
        monitorPredicates.clear();
      else
        monitorPredicates.removeAll(predicateNames);
    }
    else
    {
      monitorPredicates.addAll(predicateNames);
    }

    if (wsName == null)
      GlobalConfig.setMonitorPredicates(
          Lists.newArrayList(monitorPredicates));
    else
      GlobalConfig.setWorkspaceMonitors(wsName,
          Lists.newArrayList(monitorPredicates));

    responseMessage.setUpdateConfig(
        Admin.ConfigUpdateResponse.newBuilder()
          .addAllPredicateName(monitorPredicates));
  }

  /**
   * Enabling a service that has no disabled status is a usage error rather than a no-op.
   */
  private void enable(Admin.EnableServiceRequest req)
  {
    ServiceConfig serviceConfig = ensureService(req.getService(),
        req.getHttpMethod(), req.hasEndpoint() ? req.getEndpoint() : null);

    if (!serviceConfig.hasDisabledStatus())
      throw new UsageException("Service is already enabled");

    serviceConfig.setEnabled();

    _logger.info("Service enabled: " + serviceConfig);
  }

  private void disable(Admin.DisableServiceRequest req)
  {
    ServiceConfig serviceConfig = ensureService(req.getService(),
        req.getHttpMethod(), req.hasEndpoint() ? req.getEndpoint() : null);

    // The service served by this handler cannot be disabled, since enable requests are served by
    // it too.
    if (serviceConfig.getHandler() == this)
      throw new UsageException("Not allowed to disable the admin service");

    // Defaults to 503; checkedCast throws IllegalArgumentException for a status beyond int range,
    // such as 3000000000, which handle reports as 500.
    int disabledStatus = Ints.checkedCast(req.hasStatus() ? req.getStatus() : 503L);

    serviceConfig.setDisabledStatus(disabledStatus);

    _logger.info("Service disabled with status " + disabledStatus + ": " +
        serviceConfig);
  }

  /**
   * Deactivated means the target file exists. Activating deletes it; deactivating copies the
   * source file there or, without one, creates an empty file. A request for the current state does
   * nothing.
   */
  private void activation(Admin.ActivationRequest request) throws IOException
  {
    if (!targetMaintenanceFile.isPresent())
      throw new UsageException(
        "Maintenance properties are not configured so activation requests cannot be processed.");

    File targetFile = targetMaintenanceFile.get();

    if (request.getActivated())
    {
      if (targetFile.exists())
      {
        targetFile.delete();
        _logger.info("Web app activated.");
      }
    }
    else
    {
      if (!targetFile.exists())
      {
        if (sourceMaintenanceFile.isPresent())
          Files.copy(sourceMaintenanceFile.get(), targetFile);
        else
          Files.touch(targetFile);

        _logger.info("Web app deactivated.");
      }
    }
  }

}
