package com.dalbelix.bloxweb.client;

import java.security.PrivateKey;

/**
 * A Transport which instruments every request with a signature from the given key.
 */
public class AuthenticatedTransport extends InstrumentRequestTransport {
    /**
     * Every request sent through this transport is signed with privateKey under authId.
     */
    public AuthenticatedTransport(Transport transport, String authId, PrivateKey privateKey) {
        super(transport, new SignFunction(authId, privateKey));
    }
}
