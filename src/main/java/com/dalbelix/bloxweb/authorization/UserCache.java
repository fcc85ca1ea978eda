/*
 * Contract for looking up a user's credential record by name, and for dropping a stale entry.
 */
package com.dalbelix.bloxweb.authorization;

import com.dalbelix.bloxweb.authentication.Credentials;

import java.util.Optional;

public interface UserCache {
  public Optional<Credentials.GetCredentialResponse> getUser(String user);
  public void invalidateUser(String user);
}
