/*
 * Contract for resolving a set of role names into allowed operation names.
 */
package com.dalbelix.bloxweb.authorization;

import java.util.Set;

public interface AuthorizationCache {
  public Set<String> getOperationsForRoles(Set<String> roles);
  public void clearCache();
}
