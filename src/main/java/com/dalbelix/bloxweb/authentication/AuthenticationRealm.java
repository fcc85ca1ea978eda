/*
 * Authenticates requests from a map of request values and carries string attributes, such as
 * session_key, set by the provider.
 */
package com.dalbelix.bloxweb.authentication;

import java.util.Map;

public interface AuthenticationRealm {

    boolean authenticate(Map<String, String> inputs);

    void setAttribute(String key, String value);
    
    String getAttribute(String key);

    String getRealmName();

    Map<String, String> getSupportedAttributes();

    AuthenticationMechanism getMechanism();

}
