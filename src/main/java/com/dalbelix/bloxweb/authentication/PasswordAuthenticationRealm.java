/*
 * Authenticates by passing the username and password entries of a parameter map to its mechanism's
 * check; attributes set on it are stored for lookup only.
 */
package com.dalbelix.bloxweb.authentication;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Encapsulates one concrete realm for authenticating users using a
 * configurable password authentication mechanism.
 */
public class PasswordAuthenticationRealm implements AuthenticationRealm
{

  protected final PasswordAuthenticationMechanism _mechanism;
  private final String _name;
  /**
   * Holds attributes by name; a repeated name overwrites the earlier value.
   */
  private final ConcurrentMap<String, String> _attributes =
      new ConcurrentHashMap<String, String>();

  public PasswordAuthenticationRealm(String name,
      PasswordAuthenticationMechanism m)
  {
    _mechanism = m;
    _name = name;
  }

  @Override
  public boolean authenticate(Map<String, String> parameters)
  {
    // A missing key yields null, which is passed to check unchanged.
    String user = parameters.get("username");
    String password = parameters.get("password");
    return _mechanism.check(user, password);
  }

  @Override
  public void setAttribute(String name, String value)
  {
    _attributes.put(name, value);
  }

  @Override
  public Map<String, String> getSupportedAttributes()
  {
    // Reports no supported attributes even though setAttribute stores any name.
    return Collections.emptyMap();
  }

  @Override
  public String getAttribute(String key)
  {
    return _attributes.get(key);
  }

  @Override
  public String getRealmName()
  {
    return _name;
  }

  @Override
  public AuthenticationMechanism getMechanism()
  {
    return _mechanism;
  }
}
