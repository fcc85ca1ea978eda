package com.dalbelix.bloxweb.authentication;

import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A <code>StatefulAuthenticationRealm</code> wraps another
 * {@link com.dalbelix.bloxweb.authentication.AuthenticationRealm}, adding an
 * extra layer of authentication verification to verify cookies and session
 * information.  {@link com.dalbelix.bloxweb.authentication.AuthenticationContext}s
 * expire if they are not used within a certain number of
 * <code>seconds_to_live</code>. See
 * {@link com.dalbelix.bloxweb.authentication.AuthenticationContext} for
 * details about the described architecture.
 * 
 * 
 */

public class StatefulAuthenticationRealm
	implements AuthenticationRealm
{

	protected final Logger _logger;
	
	protected final AuthenticationRealm _wrapped;
	
	protected final ContextStore _store;
	
	protected String _sessionKey;
	
	protected int _secondsToLive;
	
	protected static final Map<String, String> _supportedAttributes = 
		new ConcurrentHashMap<String, String>();
	
	static
	{
		_supportedAttributes.put("session_key", "The key that identifies " +
			"this realm in the server, and which is used in cookies.");
		_supportedAttributes.put("seconds_to_live", "The number of idle " +
				"seconds to wait before a section expires.");
	}
	
	public StatefulAuthenticationRealm (AuthenticationRealm wrapped, 
		ContextStore store)
	{
		_wrapped = wrapped;
		_store = store;
		_logger = SystemDLogger.getLogger("BloxWebAuth-StatefulRealm");
	}
	
	/**
	 * Accepts the attribute "seconds_to_live" for the length of time to keep
	 * {@link com.dalbelix.bloxweb.authentication.AuthenticationContext}s alive;
	 * "session_key" for the key used to identify this realm in the web server 
	 * (cookies prefix), and by the wrapped realm for any attributes described
	 * there.
	 */
	public void setAttribute (String key, String value)
	{
		if (key.equals("seconds_to_live"))
			_secondsToLive = Integer.parseInt(value);
		else if (key.equals("session_key"))
			_sessionKey = value;
		else
			_wrapped.setAttribute(key, value);

	}
	
	public Map<String, String> getSupportedAttributes ()
	{
		return _supportedAttributes;
	}
	
	/**
	 * Verifies that the headers match a valid authentication context. 
	 * @return True if the headers match an alive context, false otherwise.
	 */
	public boolean authenticate (Map<String, String> headers)
	{
		return (getContext(headers) != null);
	}
	
	/**
	 * @param headers
	 * @return An active AuthenticationContext described by the headers
	 * using this realm's session_key, or null if none is found.
	 */
	public AuthenticationContext getContext (Map<String, String> headers)
	{
		if (!checkAttributes())
			return null;
		
		String contextKey = headers.get(_sessionKey);
		if (contextKey != null)
			return _store.retrieve(_sessionKey, contextKey);
		
		return null;
	}
	
	/**
	 * Attempts to log in using the provided credentials.  If successful,
	 * the returned {@link com.dalbelix.bloxweb.authentication.AuthenticationContext}
	 * is an object containing a session cookie that should be passed 
	 * in the headers of all subsequent calls.
	 * @return An AuthenticationContext corresponding to the login credentials
	 * if successful, or null otherwise.
	 */
	public AuthenticationContext login (String user, String password)
	{
		if (!checkAttributes())
			return null;
		
		Map<String, String> headers = new ConcurrentHashMap<String, String>();
		headers.put("username", user);
		if (password != null)
			headers.put("password", password);
		// We can't rely on this realm's authentication because that would just
		// get the context using a session_key.
		if (_wrapped.authenticate(headers))
			return registerContext(user);
		return null;
	}
	
	/**
	 * Explicitly registers an AuthenticationContext for a given user.
	 * @param user
	 * @return The AuthenticationContext.
	 */
	public AuthenticationContext registerContext (String user)
	{
		return _store.store(new AuthenticationContext(_sessionKey, _secondsToLive, 
			user));
	}
	
	/**
	 * Logs out the user in the described headers, expiring the corresponding
	 * authentication context, if any.
	 */
	public void logout (Map<String, String> headers)
	{
		if (!checkAttributes())
			return;
		
		String contextKey = headers.get(_sessionKey);
		_store.remove(_sessionKey, contextKey);
	}

	
	private boolean checkAttributes ()
	{
		if (_sessionKey == null)
		{
			_logger.warn("session_key is not configured for stateful " + 
				"authentication realm");
			return false;
		}
		if (_secondsToLive == 0)
		{
			_logger.warn("seconds_to_live is not configured for " + 
				"stateful authentication realm");
			return false;
		}
		
		return true;
	}

	public String getAttribute(String key)
	{
		if ("session_key".equals(key))
			return _sessionKey;
		if ("seconds_to_live".equals(key))
			return Integer.toString(_secondsToLive);
		return _wrapped.getAttribute(key);
	}

	public String getRealmName()
	{
		return _wrapped.getRealmName();
	}

	public AuthenticationMechanism getMechanism()
	{
		return _wrapped.getMechanism();
	}
}
