/*
 * Base for mechanisms that judge a username and password through check; each realm it creates
 * wraps this mechanism, so the realm's authenticate calls reach check.
 */
package com.dalbelix.bloxweb.authentication;

import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.internal.Specification;

abstract class PasswordAuthenticationMechanism implements AuthenticationMechanism
{
  abstract boolean check(String username, String password);

  @Override
  public AuthenticationRealm createRealm(Specification.Realm realm, ConfigMap config)
  {
    return new PasswordAuthenticationRealm(realm.getName(), this);
  }
}
