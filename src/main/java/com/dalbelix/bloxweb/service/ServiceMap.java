/*
 * Keeps the registry of served ServiceConfig objects and, for each endpoint id, a Jetty PathMap
 * from URI prefix to a map of HTTP method to config. setServices is the write path: it stops and
 * drops the services of the named workspaces, filters incoming services by prefix and by endpoint
 * groups, groups endpoints by group-name set and authentication requirement, rejects services
 * whose method and prefix clash inside a group, and then rebuilds every path map from those
 * groups. The lookup methods read only the path maps, so a service becomes findable only once
 * setServices has rebuilt them. Every public method synchronizes on the instance, so a lookup
 * cannot run while the maps are being rebuilt.
 */
package com.dalbelix.bloxweb.service;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalbelix.bloxweb.BloxWebServerEndpoint;
import com.dalbelix.bloxweb.Workspace;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jetty.http.PathMap;

public class ServiceMap {
  private static final Logger _logger = SystemDLogger.getLogger("ServiceMap");

  /**
   * Services currently being served, kept in insertion order; a config is stopped whenever it is
   * removed from this list.
   */
  private final List<ServiceConfig> _services = new ArrayList<ServiceConfig>();
  /**
   * Endpoints with the same set of group names and the same authentication requirement share one
   * PathMap instance, because computePathMaps
   * stores a single map under each of their ids.
   */
  private final Map<String, PathMap> _pathMapById =
      new HashMap<String, PathMap>();

  /**
   * Returns a copy so callers can iterate without holding the lock.
   */
  public synchronized Collection<ServiceConfig> all() {
    return new ArrayList<ServiceConfig>(_services);
  }

  public synchronized ServiceConfig findConfig(BloxWebServerEndpoint endpoint,
      String uri, String method) {
    return findConfig(endpoint.getId(), uri, method);
  }

  public synchronized ServiceConfig findConfig(String endpointId, String uri,
      String method) {
    // A null map means the endpoint was not among the endpoints passed to the last setServices
    // call.
    PathMap pathMap = _pathMapById.get(endpointId);

    if (pathMap != null) {
      @SuppressWarnings("unchecked")
      Map<String, ServiceConfig> map = (Map<String, ServiceConfig>)pathMap.match(uri);
      // match returns the method map of the best-matching prefix; an unknown method on a known
      // prefix still yields null.
      if (map != null)
        return map.get(method);
    }
    return null;
  }

  public synchronized boolean hasPath(BloxWebServerEndpoint endpoint, String path) {
    PathMap pathMap = _pathMapById.get(endpoint.getId());
    if (pathMap != null) {
      // True when some prefix matches, whatever the HTTP method.
      return pathMap.match(path) != null;
    } else {
      return false;
    }
  }

  public synchronized ServiceConfig searchConfig(String uri, String method) {
    ServiceConfig config = null;
    // The HashSet collapses path maps shared by several endpoint ids, so each distinct map is
    // matched once.
    for (PathMap pathMap : new HashSet<PathMap>(_pathMapById.values())) {
      ServiceConfig foundConfig = null;
      @SuppressWarnings("unchecked")
      Map<String, ServiceConfig> map = (Map<String, ServiceConfig>)pathMap.match(uri);
      if (map != null)
        foundConfig = map.get(method);
      if (foundConfig == null)
        continue;
      // The same config found through two different maps is accepted; two different configs for
      // one method and URI, e.g. GET /a on separate groups, raise the exception.
      if (config != null && config != foundConfig)
        throw new IllegalArgumentException("The specified path & method is not "
            + "unique among all endpoints: " + method + " " + uri);
      config = foundConfig;
    }
    return config;
  }

  public synchronized Collection<ServiceConfig> findAll(BloxWebServerEndpoint endpoint) {
    PathMap pathMap = _pathMapById.get(endpoint.getId());
    // Null here, as distinct from an empty list for an endpoint whose map has no prefixes.
    if (pathMap == null)
      return null;

    List<ServiceConfig> collect = new ArrayList<ServiceConfig>();
    @SuppressWarnings("unchecked")
    Collection<Map<String, ServiceConfig>> values = pathMap.values();
    for (Map<String, ServiceConfig> methods : values) {
      collect.addAll(methods.values());
    }
    return collect;
  }

  public synchronized void clear(Set<BloxWebServerEndpoint> endpoints) {
    // Iterates a sorted copy because _services is modified inside the loop; services of static
    // workspaces, and those without a present workspace, are kept.
    for (ServiceConfig config : ServiceConfig.getOrderingByPrefix().sortedCopy(_services)) {
      if (config.hasWorkspace() && config.getWorkspace().isPresent() && !config.getWorkspace().get().isStatic()) {
        config.stop();
        _services.remove(config);
        _logger.info("Removed: " + config.toString());
      }
    }
    // Calling with empty inputs only re-groups the remaining services and rebuilds the path maps
    // for the given endpoints.
    setServices(Collections.<String>emptySet(), Collections.<String>emptySet(),
        Collections.<ServiceConfig>emptyList(), endpoints);
  }
  
  /**
   * Not synchronized itself, but setServices takes the lock.
   */
  protected void addInternalServices(List<ServiceConfig> configs, Set<BloxWebServerEndpoint> endpoints) {
    setServices(Collections.<String>emptySet(), Collections.<String>emptySet(),
        configs, endpoints);
  }

  /**
   * set services and remove all prior ones on the given workspaces. 
   * 
   * @param declaringWorkspaceNames workspaces they were declared in
   * @param hostWorkspaceNames workspaces they were hosted in
   * @param services list of service configs
   * @param endpoints available endpoints
   */
  public synchronized void setServices(
      Set<String> declaringWorkspaceNames,
      Set<String> hostWorkspaceNames,
      List<ServiceConfig> services, 
      Set<BloxWebServerEndpoint> endpoints) {
    // Removal comes first, so a rescan of a workspace replaces its old services instead of
    // conflicting with them.
    removeServices(declaringWorkspaceNames, hostWorkspaceNames);

    // filter, sort, resolve conflicts, notify.
    Collection<ServiceConfig> invalidServices = Lists.newArrayList();
    Collection<ServiceConfig> validServices = filterInvalidServices(services, invalidServices);

    Collection<ServiceConfig> orphanServices = Lists.newArrayList();
    // Services whose canInstall is false land in neither collection and so are silently dropped
    // here.
    Collection<ServiceConfig> filteredServices = filterOrphanServices(validServices, orphanServices, endpoints);

    // Temporary list of all services to match against each other during conflict resolution 
    List<ServiceConfig> allServices = Lists.newArrayList(filteredServices);
    // Existing services take part in grouping, so a new service that clashes with an already
    // served one makes both conflicting: the old one is stopped below and the new one is never
    // added.
    allServices.addAll(_services);

    Collection<ServiceGroup> groups = computeGroups(allServices, endpoints);
    Collection<ServiceConfig> conflictingServices = detectConflicts(groups);

    // Sorted copy again, since _services is modified while looping.
    for (ServiceConfig config : ServiceConfig.getOrderingByPrefix().sortedCopy(_services)) {
      if (conflictingServices.contains(config)) {
        config.stop();
        _services.remove(config);
        _logger.info("Removed due to conflict: " + config.toString());
      }
    }

    // Only new services are added here; existing non-conflicting ones stay where they are.
    for (ServiceConfig config : ServiceConfig.getOrderingByPrefix().sortedCopy(filteredServices)) {
      if (!conflictingServices.contains(config)) {
        _services.add(config);
        _logger.info("Serving: " + config);
      }
    }

    // Warnings for the services being ignored because of certain conditions:
    for (ServiceConfig config : invalidServices) // invalid prefix
      warn(config, "Service not loaded due to invalid prefix");

    for (ServiceConfig config : conflictingServices) // conflict detected
        warn(config, "Service not loaded due to conflict");

    for (ServiceConfig config : orphanServices) // filtered out because there is no endpoint available to host it
      warn(config, "Service not loaded because no endpoint was found for its groups");

    // Checks the full input list, including services already rejected above, so one config can get
    // several warnings.
    for (ServiceConfig config : services) {
      if (config.failedInitialization())
        warn(config, "Service not loaded because of initialization issues (" + config.getStatusMessage() + ")");
      else if (config.getInitStatus() == ServiceConfig.InitStatus.WARNING)
        warn(config, "Service loaded with a warning (" + config.getStatusMessage() + ")");
    }

    // Must run after detectConflicts, which strips conflicting services from the groups these maps
    // are built from.
    computePathMaps(groups);
  }

  private final void warn(ServiceConfig config, String message) {
    _logger.warn(message + ": " + config.getServiceDescriptionString());
  }

  private final void removeServices(Set<String> declaringWorkspaceNames, Set<String> hostWorkspaceNames) {
    for (ServiceConfig config : ServiceConfig.getOrderingByPrefix().sortedCopy(_services)) {
      Optional<Workspace> declaringWorkspace = config.getDeclaringWorkspace();
      Optional<Workspace> hostWorkspace = config.getHostWorkspace();

      // The continue keeps a config that matches both name sets from being stopped and removed
      // twice.
      if (declaringWorkspace.isPresent() && declaringWorkspaceNames.contains(declaringWorkspace.get().getName())) {
        config.stop();
        _services.remove(config);
        _logger.info("Removed: " + config.toString());
        continue;
      }

      if (hostWorkspace.isPresent() && hostWorkspaceNames.contains(hostWorkspace.get().getName())) {
        config.stop();
        _services.remove(config);
        _logger.info("Removed: " + config.toString());
      }
    }
  }

  private final Collection<ServiceConfig> filterInvalidServices(
      Collection<ServiceConfig> services, Collection<ServiceConfig> invalidServices) {
    Collection<ServiceConfig> valid = new ArrayList<ServiceConfig>();

    for (ServiceConfig config : services) {
      // For example a prefix of "api/x" is rejected while "/api/x" is kept.
      if (!config.getPrefix().startsWith("/")) {
        invalidServices.add(config);
        _logger.warn("Ignoring service from workspace '"
            + config.getWorkspaceString()
            + "' and prefix " + config.getPrefix()
            + " because prefixes must start with /.");
      } else
        valid.add(config);
    }

    return valid;
  }

  private final Collection<ServiceConfig> filterOrphanServices(
      Collection<ServiceConfig> services, Collection<ServiceConfig> invalidServices,
      Set<BloxWebServerEndpoint> endpoints) {
    Collection<ServiceConfig> valid = new ArrayList<ServiceConfig>();

    outer: for (ServiceConfig config : services) {
      if (config.canInstall()) {
        // A service is kept as soon as any one of its group names is supported by any endpoint.
        for (String groupName : config.getGroupNames()) {
          for (BloxWebServerEndpoint endpoint : endpoints) {
            if (endpoint.hasGroup(groupName)) {
              valid.add(config);
              continue outer;
            }
          }
        }
        invalidServices.add(config);
        _logger.warn("Ignoring service from workspace '"
            + config.getWorkspaceString()
            + "' and prefix " + config.getPrefix()
            + " because there are no endpoints that support its group: "
            + Joiner.on(',').join(config.getGroupNames()));
      }
    }

    return valid;
  }

  /**
   * Endpoints that share exactly the same set of group names and authentication requirement, plus
   * the services allowed on them.
   */
  protected class ServiceGroup {
    final Set<BloxWebServerEndpoint> _endpoints =
        new HashSet<BloxWebServerEndpoint>();
    final Set<ServiceConfig> _services =
        new HashSet<ServiceConfig>();
    final Set<String> _groupNames;

    ServiceGroup(Set<String> groups) {
      _groupNames = groups;
    }

    @Override
    public String toString() {
      return _groupNames.toString();
    }

  }

  /**
   * Keys on the whole group-name set and the authentication requirement. Services are filtered only
   * against the first endpoint seen with that key, and later endpoints with the same key reuse that
   * result, including its authentication check.
   */
  private final Collection<ServiceGroup> computeGroups(Collection<ServiceConfig> services, Set<BloxWebServerEndpoint> endpoints) {
    Map<List<Object>, ServiceGroup> groups = new HashMap<List<Object>, ServiceGroup>();

    for (BloxWebServerEndpoint endpoint : endpoints) {
      // The key is a two-element list compared by value, for example [{api, admin}, true];
      // endpoints with the same names but a different authentication flag get separate groups.
      List<Object> key = Lists.<Object>newArrayList(endpoint.getGroupNames(), endpoint.requiresAuthentication());
      ServiceGroup group = groups.get(key);
      if (group == null) {
        group = new ServiceGroup(endpoint.getGroupNames());
        // Filtering runs only for the first endpoint with a given key; later endpoints with that
        // key just join the group.
        group._services.addAll(filterServices(endpoint, services));
        groups.put(key, group);
      }
      group._endpoints.add(endpoint);
    }

    return groups.values();
  }

  protected List<ServiceConfig> filterServices(BloxWebServerEndpoint endpoint, Collection<ServiceConfig> services) {
    List<ServiceConfig> allowedByEndpoint = new ArrayList<ServiceConfig>();

    for (ServiceConfig config : services) {
      // A config matching several group names is added once per match, and the authentication
      // warning may repeat; ServiceGroup stores them in a HashSet, which removes the duplicates.
      for (String groupName : config.getGroupNames()) {
        if (endpoint.hasGroup(groupName) && checkAuthentication(endpoint, config))
          allowedByEndpoint.add(config);
      }
    }

    return allowedByEndpoint;
  }

  private final boolean checkAuthentication(
      BloxWebServerEndpoint endpoint,
      ServiceConfig config) {
    // Apply the authentication requirements of the endpoint: Services that don't require
    // authentication may be installed at endpoints where authentication is not required.
    if (endpoint.requiresAuthentication()
      && !config.hasAuthenticator()
      && !config.ignoreAuthenticationRequirement()) {
      _logger.warn("Ignoring service from workspace '"
          + config.getWorkspaceString()
          + "' and prefix " + config.getPrefix()
          + " at endpoint '" + endpoint.getId()
          + "' because the endpoint requires authentication.");
      return false;
    }

    return true;
  }

  protected Collection<ServiceConfig> detectConflicts(Collection<ServiceGroup> groups) {
    Set<ServiceConfig> conflictingConfigs = new HashSet<ServiceConfig>();

    for (ServiceGroup group : groups) {
      // Unions per-group results, so a service conflicting in any group is rejected everywhere.
      conflictingConfigs.addAll(detectConflicts(group));
    }

    return conflictingConfigs;
  }

  protected Set<ServiceConfig> detectConflicts(ServiceGroup group) {
    Set<ServiceConfig> conflictingConfigs = new HashSet<ServiceConfig>();
    Map<String, List<ServiceConfig>> allowedOnPathAndMethodBasedLookups = new HashMap<String, List<ServiceConfig>>();

    for (ServiceConfig config : group._services) {
      // For example "GET /api" and "POST /api" are separate keys, while two "GET /api" services
      // from different workspaces collide.
      String key = config.getHttpMethod() + " " + config.getPrefix();
      if (!allowedOnPathAndMethodBasedLookups.containsKey(key))
        allowedOnPathAndMethodBasedLookups.put(key, new ArrayList<ServiceConfig>());
      allowedOnPathAndMethodBasedLookups.get(key).add(config);
    }

    for (List<ServiceConfig> configsForPathAndMethod : allowedOnPathAndMethodBasedLookups.values()) {
      // Every member of a clashing key is rejected, not just all but one.
      if (configsForPathAndMethod.size() > 1) {
        conflictingConfigs.addAll(configsForPathAndMethod);
      }
    }

    // Removing from group._services here is what keeps the conflicting services out of the path
    // maps built later.
    if (!conflictingConfigs.isEmpty()) {
      // Remove the conflicting services from the group
      group._services.removeAll(conflictingConfigs);

      // Print the conflicting endpoints and services
      StringBuilder message = new StringBuilder();
      message.append("Conflicting service prefix & http methods detected.\n")
             .append("The following services will not be served to avoid undeterminism.\n");

      // Defensive branch for a group built from a null name set.
      if (group._groupNames == null) {
        message.append("  No group defined.\n");
      } else {
        message.append("  Groups:\n");
        for (String groupName : group._groupNames)
          message.append("    ").append(groupName).append('\n');
      }

      message.append("  Endpoints:\n");
      for(BloxWebServerEndpoint endpoint : group._endpoints) {
        message.append("    ").append(endpoint).append('\n');
      }

      message.append("  Workspaces (by prefix):\n");
      for (Map.Entry<String, List<ServiceConfig>> entry : allowedOnPathAndMethodBasedLookups.entrySet())
        if (entry.getValue().size() > 1) {
          message.append("    ").append(entry.getKey()).append('\n');
          for (ServiceConfig config : entry.getValue())
            message.append("        ").append(config.getWorkspaceString()).append('\n');
        }

      _logger.error(message);
    }

    return conflictingConfigs;
  }

  @SuppressWarnings("unchecked")
  private final void computePathMaps(Collection<ServiceGroup> groups) {
    // Maps are rebuilt from scratch, so endpoint ids absent from the current groups lose their
    // path map.
    _pathMapById.clear();

    for (ServiceGroup group : groups) {
      PathMap pathMap = new PathMap();

      for (ServiceConfig config : group._services) {
        String prefix = config.getPrefix();
        Map<String, ServiceConfig> configs;
        if (pathMap.containsKey(prefix)) {
          configs = (Map<String, ServiceConfig>) pathMap.get(prefix);
        } else {
          configs = Maps.newHashMap();
          pathMap.put(prefix, configs);
        }
        // Never overwrites within one group, because configs with the same method and prefix were
        // removed as conflicts.
        configs.put(config.getHttpMethod(), config);
      }

      for (Map<String, ServiceConfig> configs : (Collection<Map<String, ServiceConfig>>) pathMap.values()) {
        // Only prefixes served for more than one HTTP method are checked for mixed handler ids.
        if (configs.size() > 1) {
          String handlerId = null;

          for (ServiceConfig config : configs.values()) {
            if (handlerId == null)
              handlerId = config.getHandlerId();
            else if (!handlerId.equals(config.getHandlerId()))
              warn(config, "Services hosted at prefix '" + config.getPrefix()
                  + "' but with different HTTP methods use different handlers. This is deprecated "
                  + "and will not be supported in a future release.");
          }
        }
      }

      for (BloxWebServerEndpoint endpoint : group._endpoints) {
        // Each endpoint belongs to exactly one group, because groups are keyed by the endpoint's
        // own name set and authentication requirement.
        _pathMapById.put(endpoint.getId(), pathMap);
      }
    }
  }
}
