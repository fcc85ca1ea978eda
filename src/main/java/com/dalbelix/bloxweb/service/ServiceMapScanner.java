package com.dalbelix.bloxweb.service;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.Workspace;
import com.dalbelix.bloxweb.util.ThreadUtils;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads service configs from workspaces, using a bounded thread pool, and installs them in the
 * context's ServiceMap with one setServices call.
 */
public class ServiceMapScanner {

  private static SystemDLogger _logger = SystemDLogger.getLogger("ServiceMapScanner");
  private final int _threadPoolSize;

  public ServiceMapScanner() {
    // A pool of one thread scans workspaces one after another.
    this(1);
  }

  /**
   * Creates a new {@code ServiceMapScanner} with the specified {@code
   * threadPoolSize} as the maximum number of workspaces allowed to be scanned in
   * parallel.
   *
   * @param threadPoolSize number of threads used for scanning
   */
  public ServiceMapScanner(int threadPoolSize) {
    // Not checked here; a value below 1 fails only when rescan creates the pool.
    _threadPoolSize = threadPoolSize;
  }

  /**
   * Convenience function for calling {@link #rescan(ServiceContext, List, boolean)}
   * with all workspaces as specified by {@link ConnectBloxUtils#listWorkspaces()}
   * plus the static workspaces, and ignoring missing schemas.
   */
  public void rescanAll(ServiceContext context) throws Throwable {
    List<String> newWSs = new ArrayList<String>();
    newWSs.addAll(ConnectBloxUtils.listWorkspaces());
    // This list is not deduplicated, so a name returned by both sources gets two scan requests.
    newWSs.addAll(context.getStaticWorkspaceNames());
    rescan(context, newWSs, false);
  }

  /**
   * Convenience function for calling {@link #rescan(ServiceContext, List, boolean)}.
   * It lists all available workspaces (see {@link ConnectBloxUtils#listWorkspaces()}
   * filters them by the given pattern ({@link Predicates#containsPattern(String)}
   * and calls {@link #rescan(ServiceContext, List, boolean)} with the filtered results
   * and ignoring missing schemas.
   *
   */
  public void rescanAll(ServiceContext context, String pattern)
          throws Throwable {
	// Static workspaces are always included, whatever the pattern; the set union removes
	// duplicates.
	ImmutableList<String> workspaces =
			        ImmutableList.copyOf(Sets.union(
			                Sets.filter(ImmutableSet.copyOf(
			                        ConnectBloxUtils.listWorkspaces()),
			                        Predicates.containsPattern(pattern)),
			                ImmutableSet.copyOf(context.getStaticWorkspaceNames())));
    rescan(context, workspaces, false);
  }

  /**
   * Convenience function for calling {@link #rescan(ServiceContext, List)}
   * with one scan request per workspace name.
   *
   * @param workspaceNames Workspace names to scan
   * @param mustContainServices If {@code false} workspaces without schema are ignored, if {@code true}
   *          workspaces that do not support services cause an exception.
   *
   * @see #rescan(ServiceContext, List)
   * @see ScanRequest
   */
  public void rescan(ServiceContext context, List<String> workspaceNames,
      boolean mustContainServices) throws Throwable {
    List<ScanRequest> workspaces = new ArrayList<ScanRequest>();
    for (String workspaceName : workspaceNames) {
      ScanRequest request = new ScanRequest().setConfigWorkspace(workspaceName);
      request.ignoreMissingSchema(!mustContainServices);
      workspaces.add(request);
    }
    rescan(context, workspaces);
  }

  /**
   * Scans the workspaces of the given scan requests and updates the service map.
   *
   * @param workspaces Scan requests to process
   *
   * @see ScanRequest
   */
  public void rescan(ServiceContext context, List<ScanRequest> workspaces) throws Exception {

    // Copies the list because it is sorted below, and an immutable list such as the one from
    // rescanAll would reject the sort.
    workspaces = new ArrayList<ScanRequest>(workspaces);
    Set<String> configWorkspaceNames = new HashSet<String>();
    Set<String> hostWorkspaceNames = new HashSet<String>();

    // Group scan requests to figure out for which host workspaces new services
    // should be loaded and which existing services removed.
    _logger.info("Workspaces scheduled to scan: ");
    for (ScanRequest workspace : workspaces) {
      String configWorkspaceName = workspace.getConfigWorkspaceName();
      _logger.info("    " + configWorkspaceName);
      // Requests with host workspaces replace services by host name; others replace them by config
      // workspace name. Requests that don't load services add to neither set, so their existing
      // services stay.
      if (workspace.loadServices()) {
        if (workspace.hasHostWorkspaces()) {
          for (String hostWorkspace : workspace.getHostWorkspaces()) {
            _logger.info("        for host workspace " + hostWorkspace);
          }
          hostWorkspaceNames.addAll(workspace.getHostWorkspaces());
        }
        else
          configWorkspaceNames.add(workspace.getConfigWorkspaceName());
      }
      boolean isStaticWS = context.isStaticWorkspace(configWorkspaceName);
      // Must run before the support check below, which reads the Workspace object and its static
      // flag.
      workspace.setConfigWorkspace(new Workspace(configWorkspaceName, isStaticWS));
    }

    // Clear caches of scanned workspaces
    context.clearWorkspaceCaches(Sets.union(hostWorkspaceNames, configWorkspaceNames));

    boolean clearAuthorizationCaches = false;
    boolean clearCORSCaches = false;

    // Check that each workspace supports services and determine which caches to clear.
    for (ScanRequest workspace : workspaces) {
      if (!workspace.ignoreMissingSchema()) {
        Workspace configWorkspace = workspace.getConfigWorkspace();
        // Static workspaces are exempt. Throwing here leaves the service map unchanged, but the
        // workspace caches are already cleared.
        boolean checkServices = !configWorkspace.isStatic() && !configWorkspace.supportsServices(_logger);
        if (checkServices) {
          throw new UsageException("Workspace does not support services: "
              + configWorkspace.getName());
        }
      }
      if (workspace.loadAuthenticationRealms())
        clearAuthorizationCaches = true;
      if (workspace.loadCorsRules())
        clearCORSCaches = true;
    }

    // Clear authorization and CORS caches
    if (clearAuthorizationCaches)
      context.clearAuthorizationCaches();
    if (clearCORSCaches)
      context.clearCorsRules();

    // Make sure workspaces are sorted for deterministic processing
    Collections.sort(workspaces, new Comparator<ScanRequest>() {
      @Override
      public int compare(ScanRequest o1, ScanRequest o2) {
        return o1.getConfigWorkspaceName().compareTo(o2.getConfigWorkspaceName());
      }
    });

    ExecutorService threadPool = Executors.newFixedThreadPool(_threadPoolSize,
        ThreadUtils.createFactory("LB Web ScanWorkspace", true, true));
    try {
      List<Future<Iterable<ServiceConfig>>> futures = new ArrayList<Future<Iterable<ServiceConfig>>>();
      for (ScanRequest request : workspaces) {
        futures.add(threadPool.submit(new ScanWorkspace(context, request, _logger)));
      }

      List<ServiceConfig> configs = new ArrayList<ServiceConfig>();
      // Results are collected in submission order, so the config list does not depend on which
      // scan finishes first.
      for (int i = 0; i < futures.size(); i++) {
        Future<Iterable<ServiceConfig>> future = futures.get(i);
        try {
          Iterable<ServiceConfig> workspaceConfigs = future.get();
          if (workspaces.get(i).loadServices()) {
            for (ServiceConfig config : workspaceConfigs)
              configs.add(config);
          }
        }
        catch (ExecutionException ex) {
          _logger.warn("exception while loading services from workspace '"
            + workspaces.get(i).getConfigWorkspaceName()
            + "'. Skipping this workspace.",
            ex.getCause());
          // The first failure aborts the whole rescan. setServices is never reached, and later
          // futures are not awaited.
          throw new RuntimeException (ex.getCause());
        }
      }

      // A single call means all new services are checked for conflicts against each other at once.
      context.getServiceMap()
          .setServices(configWorkspaceNames,
                       hostWorkspaceNames,
                       configs,
                       context.getEndpoints());
    }
    finally {
      // shutdown() releases the pool threads even on failure, but scans already running still
      // finish.
      threadPool.shutdown();
    }
  }
}
