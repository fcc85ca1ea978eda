/*
 * AuthorizationCache that fetches all roles and permissions from a credentials service once and
 * keeps a role-to-operations map in memory. The first lookup on an empty map builds it. clearCache
 * swaps in an empty map so the next lookup reloads it.
 */
package com.dalbelix.bloxweb.authorization;

import com.dalbelix.bloxweb.authentication.CredentialsServiceClient;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CredentialsAuthorizationCache implements AuthorizationCache {
  private static final Logger _logger = SystemDLogger.getLogger("AuthorizationCache");
  private final String _credentialUrl;
  private final CredentialsServiceClient _client;
  /**
   * Volatile so a whole new map can be published by reference and readers see it without locking.
   */
  private volatile Map<String, Set<String>> _roleOperationCache;


  public CredentialsAuthorizationCache(String url) {
    _credentialUrl = url;
    _client = new CredentialsServiceClient(_credentialUrl, _logger);
    _roleOperationCache = new ConcurrentHashMap<String, Set<String>>();
  }

  public Set<String> getOperationsForRoles(Set<String> roles) {
    // Reading the field once gives a single snapshot for the loop, even if another thread replaces
    // the map meanwhile.
    Map<String, Set<String>> cache = _roleOperationCache;
    // A service that returns no roles leaves the map empty, so each call would load again.
    if(cache.isEmpty()) {
      loadCache();
      cache = _roleOperationCache;
    }

    Set<String> operations = new HashSet<String>();

    // Roles unknown to the map add nothing; for example roles {R, X} with R → {read} yields
    // {read}.
    for(String role : roles) {
      if(cache.containsKey(role)) {
        operations.addAll(cache.get(role));
      }
    }

    return operations;
  }

  public void clearCache() {
    // Existing readers keep their old snapshot; the next lookup sees the empty map and reloads.
    _roleOperationCache = new ConcurrentHashMap<String, Set<String>>();
  }

  private void loadCache() {
    Authorization.GetAuthorizationResponse authInfo;
    try {
      authInfo = _client.getAuthorizationRoles().get();
    } catch(Exception e) {
      _logger.error(
        "Could not load authorization cache from credentials service: " +
          _credentialUrl);
      // The existing map is left as it was, and the caller gets an unchecked exception wrapping
      // the cause.
      throw new RuntimeException(e);
    }

    Map<String, Set<String>> permissionOperations = new HashMap<String, Set<String>>();

    // First pass: permissions sharing a name are merged, e.g. P1 {read} and P1 {write} become P1
    // {read, write}.
    for(Authorization.Permission permission : authInfo.getPermissionsList()) {
      if(! permissionOperations.containsKey(permission.getName())) {
        permissionOperations.put(permission.getName(), new HashSet<String>());
      }

      permissionOperations.get(permission.getName()).addAll(permission.getOperationsList());
    }

    Map<String, Set<String>> roleOperations = new HashMap<String, Set<String>>();

    // Second pass: each role gets the union of its permissions' operations, e.g. R with [P1, P2]
    // where P2 {delete} gives R {read, write, delete}.
    for(Authorization.Role role : authInfo.getRolesList()) {
      if(! roleOperations.containsKey(role.getName()))
        roleOperations.put(role.getName(), new HashSet<String>());

      for(String permission : role.getPermissionsList()) {
        roleOperations.get(role.getName()).addAll(permissionOperations.get(permission));
      }
    }

    _roleOperationCache = new ConcurrentHashMap<String, Set<String>>(roleOperations);
  }
}
