package com.dalbelix.bloxweb.authentication.saml;

import com.dalbelix.bloxweb.authentication.AuthenticationMechanism;
import com.dalbelix.bloxweb.authentication.AuthenticationRealm;

import java.util.Collections;
import java.util.Map;

/**
 * The Authentication Realm is a named instance of the Authentication Mechanism.
 * The Mechanism describes how to handle, but we need to the authentication
 * mechanisms implement at minimum an authenticate function.
 *
 * Authentication for SAML V2.0 Web Single Sign On is done over three endpoint
 * controllers, more details in {@link SAMLMechanism}.
 * <ul>
 *    <li> a request controller</li>
 *    <li> a response controller</li>
 *    <li> a metadata controller</li>
 * </ul>
 *
 */
public class SAMLRealm implements AuthenticationRealm
{
	private final String _name;
	private final SAMLMechanism _mechanism;

	public SAMLRealm(String name, SAMLMechanism mechanism)
	{
		_name = name;
		_mechanism = mechanism;
	}

	/**
	 * While the SAMLRealm does
	 * validate an authentication context it does not actually do so
	 * from the HTTP headers.  Instead it is validated inside the SAMLResponse
	 * controller, after a redirect from an authenticating IdP.
	 *
	 */
	@Override
	public boolean authenticate(Map<String, String> headers)
	{
		throw new RuntimeException("SAMLRealm cannot authenticate requests.");
	}

	@Override
	public void setAttribute(String key, String value)
	{
		// no-op
	}

	@Override
	public Map<String, String> getSupportedAttributes()
	{
		return Collections.emptyMap();
	}

	@Override
	public String getAttribute(String key)
	{
		return null;
	}

	@Override
	public String getRealmName()
	{
		return _name;
	}

	@Override
	public AuthenticationMechanism getMechanism() {
		return _mechanism;
	}
}
