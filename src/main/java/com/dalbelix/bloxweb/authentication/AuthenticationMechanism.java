/*
 * Builds authentication realms; string attributes are set first, then createRealm gets the realm
 * specification and its optional config.
 */
package com.dalbelix.bloxweb.authentication;

import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.internal.Specification;

public interface AuthenticationMechanism {
    AuthenticationRealm createRealm(Specification.Realm realmString,
            ConfigMap args) ;

    void setAttribute(String key, String value);
    
    String getAttribute(String key);
}
