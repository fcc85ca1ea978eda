/*
 * Builds the service configurations for one workspace, either from files listed in a static
 * workspace's configuration or by querying a live workspace through ConnectBlox. call picks the
 * path from whether the workspace is static. The live path checks service support and the
 * configuration version, sends the request, and collects services, realms, CORS rules and endpoint
 * protocols. It then registers CORS rules and realms in the shared ServiceContext only when the
 * request asks for them. Workspace-level failures are logged and give an empty result, while a
 * failing service only skips that service.
 */
package com.dalbelix.bloxweb.service;

import com.google.common.collect.Lists;
import com.googlecode.protobuf.format.JsonFormat;
import com.dalbelix.bloxweb.ConnectBloxExecutors;
import com.dalbelix.bloxweb.JsonFormatFactory;
import com.dalbelix.bloxweb.Protocol;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.Workspace;
import com.dalbelix.bloxweb.authentication.AuthenticationRealm;
import com.dalbelix.bloxweb.internal.Specification.Realm;
import com.dalbelix.bloxweb.internal.Specification.Service;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.connect.ConnectBlox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * This class is mainly meant to read all the services that a workspace exposes.
 */
class ScanWorkspace implements Callable<Iterable<ServiceConfig>>
{
  private final ServiceContext _ctx;
  private final ScanRequest _request;
  private final Workspace _workspace;
  private final Logger _logger;

  public ScanWorkspace(ServiceContext ctx, ScanRequest request, Logger logger)
  {
    _ctx = ctx;
    _request = request;
    // The workspace comes from the request, so scanning and reporting always concern the request's
    // configuration workspace.
    _workspace = request.getConfigWorkspace();
    _logger = logger;
  }

  /**
   * Only version 2 yields a protocol; 1, 0 or any other number throws UsageException.
   */
  private ServiceConfigProtocol getProtocol(int serviceConfigVersion)
  {
    if (serviceConfigVersion == 1) {
      throw new UsageException("Version 1 protocols are not supported anymore. " + 
                               "Please, update to version 2.");
    } else if (serviceConfigVersion == 2) {
      return new ServiceConfigProtocol2();
    } else {
      throw new UsageException("Unsupported service configuration version used by workspace: " + 
                               serviceConfigVersion);
    }
  }

  @Override
  public Iterable<ServiceConfig> call() 
  {
    if (_workspace.isStatic()) 
      return loadStaticWorkspaceConfig();
    else
      return scanWorkspace();
  }

  /**
   * Every listed file must load, so one unreadable or handler-less file drops the whole static
   * workspace.
   */
  public Iterable<ServiceConfig> loadStaticWorkspaceConfig()
  {
    try {
      List<Service> services = Lists.newArrayList();
      // The values for keys with the "service_" prefix are used as file paths.
      Set<String> files = _ctx.getStaticWorkspaceConfig(_workspace.getName())
              .getValuesForKeys("service_");
      for (String file : files) {
        Service service;
        // The suffix check ignores case, so "svc.JSON" is parsed as JSON and any other name is
        // read as binary protobuf.
        if (file.toLowerCase().endsWith(".json"))
          service = loadJSON(file);
        else 
          service = Service.parseFrom(Files.readAllBytes(new File(file).toPath()));
  
        if (!service.hasHandler())
          throw new RuntimeException("Static services must configure a handler.");

        services.add(service);
      }
      if (services.isEmpty())
        throw new RuntimeException("Static workspaces must contain services.");
      // Static services have no endpoint protocol map, so null is passed on to
      // ServiceConfig.newInstance.
      return createServiceConfigs(services, null);
    } catch (Exception e) {
      _logger.warn("exception while loading service for static workspace '" + 
                   _workspace.getName() + "'. Skipping this workspace.", e);
      // The failing static workspace is removed from the context, not just skipped for this call.
      _ctx.removeStaticWorkspace(_workspace.getName());
      return Collections.emptyList();
    }
  }

  /**
   * Reads the whole file into memory, then merges it into a fresh Service builder using strict
   * JSON settings; a missing file fails early with its absolute path in the message.
   */
  public static Service loadJSON(String filename) throws IOException
  {
    File file = new File(filename);
    if (!file.exists())
      throw new FileNotFoundException("Could not find file with json service specification: " +
          file.getAbsolutePath());

    byte[] contents = Files.readAllBytes(file.toPath());
    Service.Builder builder = Service.newBuilder();
    JsonFormat format = JsonFormatFactory.create(JsonFormat.Strictness.STRICT,
        JsonFormat.Strictness.STRICT);
    format.merge(new ByteArrayInputStream(contents), builder);

    return builder.build();
  }

  public Iterable<ServiceConfig> scanWorkspace() 
  {
    _logger.info("Scanning workspace " + _workspace.getName());
    // The value 0 never reaches getProtocol, since the catch below returns before the protocol is
    // chosen.
    int serviceConfigVersion = 0;
    try {
      if (!_workspace.supportsServices(_logger)) {
        _logger.warn("Workspace '" + _workspace.getName() + 
                     "' does not support services");
        return Collections.emptyList();
      }
      serviceConfigVersion = _workspace.getServiceConfigVersion(_logger);
    } catch (Exception e) {
      _logger.warn("exception while checking for services support for workspace '" + 
                   _workspace.getName() + "'. Skipping this workspace.", e);
      return Collections.emptyList();
    }

    // This call is outside the try blocks, so an unsupported version throws out of call instead of
    // being logged and skipped.
    ServiceConfigProtocol protocol = getProtocol(serviceConfigVersion);

    List<Service> services = new ArrayList<Service>();
    List<Realm> realms = new ArrayList<Realm>();
    List corsRules = new ArrayList();
    Map<String, Protocol> endpointProtocols = new HashMap<String, Protocol>();
    try {
      // get() blocks until the workspace answers.
      ConnectBlox.Response response = ConnectBloxExecutors.createDefaultNoExceptions(_logger)
          .execute(protocol.createRequest(_request)).get();
      if (response.hasException()) {
        _logger.warn("exception while loading services from workspace '" + 
                     _workspace.getName() + "'. Skipping this workspace: " + 
                     response.getException().getMessage());
        return Collections.emptyList();
      }
      // The protocol fills the four collections in place; they stay empty if the response carries
      // nothing.
      protocol.extractResults(_request, response, services, realms, corsRules, endpointProtocols);
    } catch (Exception e) {
      _logger.warn("exception while loading services from workspace '" + 
                   _workspace.getName() + "'. Skipping this workspace.", e);
      return Collections.emptyList();
    }

    // CORS rules are registered against the context's endpoints only when the request asks for
    // them.
    if (_request.loadCorsRules())
      _ctx.getCorsRules().addCorsRules(corsRules, _ctx.getEndpoints());

    if (_request.loadAuthenticationRealms()) {
      // Add any realm
      for (Realm realm : realms) {
        try {
          // Each realm is added to the provider, and its authorization cache is then fetched from
          // the context; an unknown mechanism class is logged and the loop goes on to the next
          // realm.
          AuthenticationRealm authRealm = _ctx.getAuthenticationProvider().addRealm(realm);
          _ctx.getAuthorizationCache(authRealm);
        } catch (ClassNotFoundException e) {
          _logger.error("Could not find class " + realm.getMechanism().getClazz() + " for Realm " + realm.getName(), e);
        }
      }
      
      // Clear any cache of realms that share the same session key
      for (AuthenticationRealm realm : _ctx.getAuthenticationProvider().removeRealmsWithSharedSessionKeys(
          _ctx.getAuthenticationProvider().groupRealmsBySessionKey())) {
        // The user and authorization caches are keyed by realm name, so both are cleared for every
        // realm the provider returns here.
        _ctx.removeUserCache(realm.getRealmName());
        _ctx.removeAuthorizationCache(realm.getRealmName());
      }
    }

    return createServiceConfigs(services, endpointProtocols);
  }

  private Iterable<ServiceConfig> 
  createServiceConfigs(List<Service> services, Map<String, Protocol> endpointProtocols)
  {
    // Services are converted one at a time.
    List<ServiceConfig> configs = Lists.newArrayList();
    for (Service service : services) {
      try {
        configs.add(ServiceConfig.newInstance(_ctx, _workspace, service,
              endpointProtocols));
      } catch (Throwable e) {
        // Throwable is caught, so even an error in one specification only skips that service.
        _logger.error("Service specification problem while loading service " +
            "configuration for service '" + service.getPrefix() + 
            "' in workspace '" + _workspace.getName() + 
            "'. Skipping this service.", e);
      }
    }
    // Empty when every service failed or none were found.
    return configs;
  }

}
