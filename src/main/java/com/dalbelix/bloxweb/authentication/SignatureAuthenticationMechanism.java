/*
 * Verifies signatures made with a user's private key against the public key the credentials
 * service holds for that user. setAttribute supplies the service and the allowed JCA algorithm
 * names. createRealm builds a size- and time-bounded cache of public keys before returning a realm
 * bound to this mechanism, and verify needs the service, the algorithms and the cache all in
 * place. verify looks the key up in the cache, which loads through getPublicKeyFromService on a
 * miss, then runs a JCA signature check over the data.
 */
package com.dalbelix.bloxweb.authentication;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

public class SignatureAuthenticationMechanism implements AuthenticationMechanism
{
  protected final Logger _logger;
  private final ConcurrentMap<String, String> _attributes =
      new ConcurrentHashMap<String, String>();

  private CredentialsServiceClient _client = null;
  /**
   * Maps a username to a base64 public key; each createRealm call replaces it, so all realms of
   * this mechanism share the latest one.
   */
  private LoadingCache<String, String> publicKeys;
  private String _service = null;
  /**
   * Stays null until the first allowed_signature_algorithm attribute arrives, and verify rejects
   * everything while it is null.
   */
  private Set<String> _algorithms;

  public SignatureAuthenticationMechanism()
  {
    _logger = SystemDLogger.getLogger("BloxWebAuth-Signature");
  }

  /**
   * Check for correctness of signature
   * @param username username on which signature was generated
   * @param algorithm JCA algorithm keyword, must be in _algorithms
   * @param signature string of base64/UTF-8 signed data
   * @param signed_data original data that has been signed
   * @return true if signature is verified, false otherwise
   */
  public boolean verify(String username, String algorithm, String signature, String signed_data)
  {
    if (!checkAttributes())
      return false;

    // Names are matched exactly as given, so case must agree with the configured entry.
    if (!_algorithms.contains(algorithm))
    {
      _logger.warn("algorithm '" + algorithm + "' not allowed for user '" + username + "'");
      return false;
    }

    String public_key = null;
    try
    {
      // On a miss the loader consults the credentials service; a null from the loader makes the
      // cache throw InvalidCacheLoadException instead of storing a value.
      public_key = publicKeys.get(username);
    }
    catch (ExecutionException e)
    {
      _logger.error("failed retrieving public key for user '" + username + "' from cache", e);
      return false;
    }
    catch (CacheLoader.InvalidCacheLoadException e)
    {
      // the loader found no public key for this user
      return false;
    }

    if (public_key == null)
      return false;

    // The key is decoded from base64 into X.509 SubjectPublicKeyInfo bytes.
    byte[] key_bytes = DatatypeConverter.parseBase64Binary(public_key);
    X509EncodedKeySpec x509_key_spec = new X509EncodedKeySpec(key_bytes);

    try
    {
      // The key type is taken from the algorithm name: SHA256withRSA gives RSA, and
      // SHA256withRSAandMGF1 is split at with and then at and, also giving RSA.
      KeyFactory factory = KeyFactory.getInstance(algorithm.split("with")[1].split("and")[0]);
      Signature sig = Signature.getInstance(algorithm);
      sig.initVerify(factory.generatePublic(x509_key_spec));
      sig.update(signed_data.getBytes("UTF-8"));
      // The signature is base64-decoded before verification, and the data is checked as its UTF-8
      // bytes.
      boolean verified = sig.verify(DatatypeConverter.parseBase64Binary(signature));
      if (!verified)
        _logger.warn("signature verification failed for user '" + username + "'");
      return verified;
    }
    catch (NoSuchAlgorithmException e)
    {
      _logger.error("signature verification failed for user '" + username + "'", e);
    }
    catch (InvalidKeySpecException e)
    {
      _logger.error("signature verification failed for user '" + username + "'", e);
    }
    catch (InvalidKeyException e)
    {
      _logger.error("signature verification failed for user '" + username + "'", e);
    }
    catch (UnsupportedEncodingException e)
    {
      _logger.error("signature verification failed for user '" + username + "'", e);
    }
    catch (SignatureException e)
    {
      _logger.error("signature verification failed for user '" + username + "'", e);
    }

    // Reached only after one of the caught exceptions, each of which was logged.
    return false;
  }

  /**
   * Returns null for a missing response, a service error, an empty reply or a user without a
   * public key; only the first GetResponse is read.
   */
  private String getPublicKeyFromService(String username)
  {
    Credentials.CredentialResponse r = _client.consult(username);
    if (r == null)
      return null;

    if (r.hasError())
    {
      _logger.error(r.getError());
      return null;
    }

    if (r.getGetCount() == 0)
    {
      _logger.error("Credentials service returned no GetResponse.");
      return null;
    }

    Credentials.GetCredentialResponse response = r.getGet(0);
    if (!response.hasPublicKey())
    {
      _logger.warn("User '" + username + "' does not have a public key registered.");
      return null;
    }

    return response.getPublicKey();
  }

  @Override
  public AuthenticationRealm createRealm(Specification.Realm realm, ConfigMap config)
  {
    int public_key_cache_size =
        config.getIntError("public_key_cache_size");
    int public_key_cache_seconds_until_expire =
        config.getIntError("public_key_cache_seconds_until_expire");

    // Entries expire the configured number of seconds after they are loaded, so a changed key is
    // picked up within that time, and at most the configured count of users is kept.
    publicKeys = CacheBuilder.newBuilder()
        .concurrencyLevel(20)
        .maximumSize(public_key_cache_size)
        .expireAfterWrite(public_key_cache_seconds_until_expire,
            TimeUnit.SECONDS)
        .build(
            new CacheLoader<String, String>()
            {
              @Override
              public String load(String username)
              {
                return getPublicKeyFromService(username);
              }
            });

    return new SignatureAuthenticationRealm(realm.getName(), this);
  }

  @Override
  public void setAttribute(String name, String value)
  {
    _attributes.put(name, value);
    // A repeated credential_service replaces the client, while each allowed_signature_algorithm
    // adds to the set rather than replacing it.
    if ("credential_service".equals(name))
    {
      _service = value;
      _client = new CredentialsServiceClient(_service, _logger);
    }
    else if ("allowed_signature_algorithm".equals(name))
    {
      addAlgorithm(value);
    }
  }

  private void addAlgorithm(String value)
  {
    if (_algorithms == null)
      _algorithms = new HashSet<String>();

    _algorithms.add(value);
  }

  private boolean checkAttributes()
  {
    if (_algorithms == null)
    {
      _logger.warn("allowed algorithms are not initialized for signature authentication");
      return false;
    }
    if (_service == null)
    {
      _logger.warn("credentials service is not initialized for signature authentication");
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
