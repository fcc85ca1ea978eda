/*
 * Keeps authentication contexts in memory as a map from session key to context key to context, and
 * saves the whole map to a file with Java serialization. The constructor loads that file, and any
 * failure starts an empty store. store cleans out expired contexts, adds the new one and writes
 * the file. remove also writes the file. retrieve hides expired entries, which stay in the map
 * until the next store.
 */
package com.dalbelix.bloxweb.authentication;

import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContextStore {

    final Map<String, Map<String, AuthenticationContext>> _storesByRealm;
    final File _cache;
    final Logger _logger;

    /**
     * The config key authentication_cache is required and gives the path of the serialized file,
     * which is both read here and overwritten by every checkpoint.
     */
    public ContextStore(ConfigMap config, Logger logger) {
        final String cache = config.getStringError("authentication_cache");
        _cache = new File(cache);
        _logger = logger;
        _storesByRealm = loadMap();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, AuthenticationContext>> loadMap() {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(_cache));
            return (Map<String, Map<String, AuthenticationContext>>) ois.readObject();
        } catch (FileNotFoundException e) {
            _logger.warn(
                    "authentication cache file not found. Starting with empty cache.");
        } catch (IOException e) {
            _logger.warn(
                    "authentication cache file not readable. Starting with empty cache.");
        } catch (ClassNotFoundException e) {
            _logger.warn(
                    "authentication cache file not readable. Starting with empty cache.");
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        }
        return new ConcurrentHashMap<String, Map<String, AuthenticationContext>>();
    }

    public AuthenticationContext store(AuthenticationContext authContext) {
        clean();
        String session = authContext.getSessionKey();
        // The lock makes the check-and-create of a session key's inner map atomic, so two threads
        // storing under a new session key cannot replace each other's map.
        synchronized (this) {
            if (!_storesByRealm.containsKey(session)) {
                _storesByRealm.put(session,
                        new ConcurrentHashMap<String, AuthenticationContext>());
            }
        }

        _storesByRealm.get(session).put(authContext.getContextKey(),
                authContext);
        checkpoint();
        return authContext;
    }

    /**
     * Returns null for null, unknown or expired keys; an expired context is not removed here.
     */
    public AuthenticationContext retrieve(String sessionKey, String cookieValue) {
        AuthenticationContext rc = null;
        if (containsKey(sessionKey, cookieValue)) {
            rc = _storesByRealm.get(sessionKey).get(cookieValue);
            if (rc.hasExpired()) {
                rc = null;
            }
        }
        return rc;
    }

    /**
     * The file is written even when nothing was removed.
     */
    public void remove(String sessionKey, String cookieValue) {
        if (sessionKey != null && cookieValue != null) {
            if (containsKey(sessionKey, cookieValue)) {
                _storesByRealm.get(sessionKey).remove(cookieValue);
            }
        }
        checkpoint();
    }

    public final boolean containsKey(String sessionKey, String cookieValue) {
        if (sessionKey == null || cookieValue == null) {
            return false;
        } else {
            return
                _storesByRealm.containsKey(sessionKey)
                && _storesByRealm.get(sessionKey).containsKey(cookieValue);
        }
    }

    /**
     * Expired keys are collected first and then removed, one session key's map at a time.
     */
    private void clean() {
        for (Map.Entry<String, Map<String, AuthenticationContext>> ereal : _storesByRealm
                .entrySet()) {
            Map<String, AuthenticationContext> map = ereal.getValue();
            List<String> toBeDeleted = new ArrayList<String>();
            for (Map.Entry<String, AuthenticationContext> e : map.entrySet()) {
                if (e.getValue().hasExpired()) {
                    toBeDeleted.add(e.getKey());
                }
            }
            for (String rem : toBeDeleted) {
                map.remove(rem);
            }
        }
    }

    /**
     * Synchronized so that concurrent writers do not interleave on the same file; each call
     * replaces the file with the full map.
     */
    private synchronized void checkpoint() {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(_cache);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(_storesByRealm);
            os.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            _logger.warn("Could not store cache file: ", e);
        } catch (IOException e) {
            e.printStackTrace();
            _logger.warn("Could not store cache file: ", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
