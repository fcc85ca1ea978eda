/*
 * UserCache backed by a Guava LoadingCache that fetches credential records from a credentials
 * service on a miss. Entries stay cached until evicted by size or by idle time. Callers can
 * invalidate one user so that the next lookup fetches it again.
 */
package com.dalbelix.bloxweb.authorization;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.dalbelix.bloxweb.authentication.Credentials;
import com.dalbelix.bloxweb.authentication.CredentialsServiceClient;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class CredentialsUserCache implements UserCache {
  private static final Logger _logger = SystemDLogger.getLogger("UserCache");
  private final LoadingCache<String, Credentials.GetCredentialResponse> _userCache;

  public CredentialsUserCache(String credentialUrl, int maxSize, int expiryTime) {
    final CredentialsServiceClient client =
      new CredentialsServiceClient(credentialUrl, _logger);

    // Holds at most maxSize users, and drops an entry once it has gone expiryTime seconds without
    // being read.
    _userCache = CacheBuilder.newBuilder()
      .maximumSize(maxSize)
      .expireAfterAccess(expiryTime, TimeUnit.SECONDS)
      .build(
        new CacheLoader<String, Credentials.GetCredentialResponse>() {
          public Credentials.GetCredentialResponse load(String username)
            throws InterruptedException, ExecutionException {
            // Blocks on the service future; the request leaves out the password hash and public
            // key, so cached records carry neither.
            return client.get(Credentials.GetCredentialRequest.newBuilder()
              .setUserName(username)
              .setIncludePasswordHash(false)
              .setIncludePublicKey(false)
              .build()).get();
          }
        });
  }

  public Optional<Credentials.GetCredentialResponse> getUser(String username) {
    try {
      return Optional.ofNullable(_userCache.get(username));
    } catch (ExecutionException e) {
      return Optional.empty();
    }
  }

  public void invalidateUser(String username) {
    _userCache.invalidate(username);
  }
}
