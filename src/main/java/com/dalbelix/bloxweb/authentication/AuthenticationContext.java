/*
 * Holds the per-login state for a stateful realm: the user, the realm's session key, a random UUID
 * context key and a sliding expiry time that starts at creation.
 */
package com.dalbelix.bloxweb.authentication;

import java.io.Serializable;
import java.util.Calendar;
import java.util.UUID;

public class AuthenticationContext implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String _sessionKey;
	private final String _contextKey;
	private final String _user;
	private final int _secondsToLive;
	private Calendar _expires;

	public AuthenticationContext(String sessionKey, int secondsToLive, String user) {
		_user = user;
		_sessionKey = sessionKey;
		_secondsToLive = secondsToLive;
		_contextKey = UUID.randomUUID().toString();
		refresh();
	}

	/**
	 * Sets the expiry to the current time plus secondsToLive, so each call pushes the deadline out
	 * again; for example, 600 means ten minutes from now.
	 */
	public void refresh() {
		_expires = Calendar.getInstance();
		_expires.add(Calendar.SECOND, _secondsToLive);
	}

	public final String getUser() {
		return _user;
	}

	public final String getSessionKey() {
		return _sessionKey;
	}

	public final String getContextKey() {
		return _contextKey;
	}

	public final int getSecondsToLive() {
		return _secondsToLive;
	}

	/**
	 * True only once the current time is strictly after the last computed expiry.
	 */
	public final boolean hasExpired() {
		return (Calendar.getInstance().after(_expires));
	}
}
