/*
 * Checks a password against the bcrypt hash the credentials service holds for the user, consulting
 * the service on every call. The service is set through the credential_service attribute, and
 * until then check logs a warning and returns false.
 */
package com.dalbelix.bloxweb.authentication;

import org.mindrot.jbcrypt.BCrypt;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Mechanism for Bcrypted password authentication.
 */
class PasswordBCryptAuthenticationMechanism
    extends PasswordAuthenticationMechanism
{
  private final Logger _logger;
  private final ConcurrentMap<String, String> _attributes =
      new ConcurrentHashMap<String, String>();

  private CredentialsServiceClient _client = null; // Credential Service
                                                   // Client
  private String _service = null;

  public PasswordBCryptAuthenticationMechanism()
  {
    _logger = SystemDLogger.getLogger("BloxWebAuth-BCrypt");
  }

  @Override
  public boolean check(String username, String password)
  {
    // Without a service no client exists, so this guard must come before consult.
    if (!check_attributes())
      return false;

    Credentials.CredentialResponse r = _client.consult(username);

    if (r == null)
      return false;
    if (r.hasError())
    {
      _logger.info(r.getError());
      return false;
    }
    if (r.getGetCount() == 0)
    {
      _logger.error("Credentials service returned no GetResponse.");
      return false;
    }

    // Only an explicit inactive flag rejects; a response without the flag counts as active.
    if (r.getGet(0).hasActive() && !r.getGet(0).getActive())
    {
      _logger.info("login attempt for inactive user '" + username + "'");
      return false;
    }

    // Only the first GetResponse is used.
    String pwh = r.getGet(0).getPasswordHash();
    if (pwh == null || pwh.isEmpty())
    {
      _logger.error(
          "Credentials service did not provide a password hash: " + _service);
      return false;
    }
    // checkpw rehashes the candidate with the salt and cost stored inside pwh and compares the
    // results.
    return BCrypt.checkpw(password, pwh);
  }

  @Override
  public void setAttribute(String name, String value)
  {
    _attributes.put(name, value);
    // Setting the service again replaces the client, so the latest value wins.
    if ("credential_service".equals(name))
    {
      _service = value;
      _client = new CredentialsServiceClient(_service, _logger);
    }
  }

  protected boolean check_attributes()
  {
    if (_service == null)
    {
      _logger.warn("credentials service is not initialized for bcrypt authentication");
      return false;
    }
    return true;
  }

  @Override
  public String getAttribute(String key)
  {
    return _attributes.get(key);
  }
}
