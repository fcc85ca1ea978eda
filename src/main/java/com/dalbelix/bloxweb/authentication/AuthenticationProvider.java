/*
 * Builds authentication realms from specifications and optional config sections, and keeps them by
 * name for later lookup. addRealm goes through getMechanism, which loads the mechanism class by
 * reflection and sets its options, and then through createRealm, which may wrap the realm for
 * stateful sessions and sets the realm's attributes. Once realms are registered,
 * groupRealmsBySessionKey and removeRealmsWithSharedSessionKeys together drop any realms that
 * share a session key. The ContextStore is passed to every stateful wrapper, and the cookie flags
 * are read from the shared Config.
 */
package com.dalbelix.bloxweb.authentication;

import com.google.common.base.Function;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class AuthenticationProvider {
    /**
     * Realms keyed by realm name; a later addRealm with the same name replaces the earlier entry.
     */
    private final Map<String, AuthenticationRealm> _realms = new ConcurrentHashMap<>();
    private final ContextStore _store;
    private final Config _config;
    private static Logger _logger = SystemDLogger.getLogger("AuthenticationProvider");

    /**
     * Read from config on every call and false when unset; the same applies to httponly_cookies
     * below.
     */
    public boolean isSecureCookies() {
        return _config.getBool("secure_cookies", false);
    }

    public boolean isHttpOnlyCookies() {
         return _config.getBool("httponly_cookies", false);
    }

    public AuthenticationProvider(ContextStore store, Config config) {
        _store = store;
        _config = config;
    }

    /**
     * A realm that names a config must find a section called "realm-config:<name>", or a
     * UsageException is thrown; with no config, the section stays null and createRealm skips every
     * config-based step.
     */
    public AuthenticationRealm addRealm(Specification.Realm realm) throws ClassNotFoundException {
        Section section = null;

        if (realm.hasConfig()) {
            String configName = "realm-config:" + realm.getConfig();
            if (!_config.hasSection(configName))
                {
                    throw new UsageException("realm configuration '" +
                                             realm.getConfig() + "' does not exist");
                }
            section = _config.getSection(configName);
        }

        AuthenticationRealm r = createRealm(realm, section);

        _realms.put(realm.getName(),
                    r);

        return r;
    }

    public AuthenticationRealm getRealm(String realm) {
        return _realms.get(realm);
    }
    
    /**
     * Returns the fixed prefix "realm_option_" itself when the key starts with it, so the caller
     * can strip it.
     */
    private Optional<String> getRealmTypeOptionPrefix(String key)
    {
        if(key.startsWith("realm_option_")) {
            return Optional.of(key.substring(0, "realm_option_".length()));
        }
        
        return Optional.empty();
    }
    
    /**
     * Strips the prefix and maps the legacy name to the new one; for example,
     * "realm_option_session_key" becomes "session_key_prefix", so it also gets the realm-name
     * suffix in createRealm.
     */
    private String getRealmTypeOption(String prefix, String key)
    {
        String realmOption = key.substring(prefix.length());

        //looks unnecesary but keeps compatibility option key=session_key 
        if (realmOption.equals("session_key"))
        {
            _logger.warn("Realm configuration option session_key has been deprecated. It has been renamed to session_key_prefix. Please adjust accordinly.");
            realmOption = "session_key_prefix";
        }

        return realmOption;
    }

    private AuthenticationRealm createRealm(Specification.Realm r, ConfigMap args) throws ClassNotFoundException {
        AuthenticationMechanism m = getMechanism(r, args);
        AuthenticationRealm ar = m.createRealm(r, args);
        // The realm is wrapped before any attributes are set, so all of the attributes below go to
        // the StatefulAuthenticationRealm wrapper.
        if (r.getStateful() ||
            (args != null && args.getBoolError("stateful"))) {
            ar = new StatefulAuthenticationRealm(ar, _store);
        }

        if(args != null){
            for(String attribute:args.getKeys()){
                Optional<String> optionPrefix = getRealmTypeOptionPrefix(attribute);
                
                if (optionPrefix.isPresent()){
                    String realmOption = getRealmTypeOption(optionPrefix.get(), attribute);
                    String value = args.getStringError(attribute);

                    // A prefix becomes a per-realm session key: config
                    // "realm_option_session_key_prefix=auth" on realm "admin" sets session_key to
                    // "auth_admin".
                    if (realmOption.equals("session_key_prefix"))
                    {
                        value = value + "_" + r.getName();
                        realmOption = "session_key";
                    }

                    ar.setAttribute(realmOption,
                                    value);
                }
            }
        }
        
        // The specification's options and session key are set after the config options, in that
        // order.
        for(Specification.Option opt:r.getOptionsList()) {
            ar.setAttribute(opt.getKey(), opt.getValue());
        }

        if(r.hasSessionKey())
        {
            ar.setAttribute("session_key", r.getSessionKey());
        }

        return ar;
    }

    private static final String MECH_OPTION_PREFIX = "mechanism_option_";
    /**
     * The class name comes from the specification's mechanism when it has one, and otherwise from
     * the config key "class". The class must implement AuthenticationMechanism and have a
     * no-argument constructor.
     */
    private AuthenticationMechanism getMechanism(Specification.Realm r, ConfigMap args) throws ClassNotFoundException {
        final String clazzName;
        if (r.hasMechanism() && r.getMechanism().hasClazz()) {
            clazzName = r.getMechanism().getClazz();
        } else if (args != null) {
            clazzName = args.getStringError("class");
        } else {
            throw new UsageException("realm '" + r.getName()
                                     + "' does specify a mechanism class");
        }
        Class<?> clazz = Class.forName(clazzName);
        if (!(AuthenticationMechanism.class.isAssignableFrom(clazz))) {
            throw new UsageException("class '" + clazzName
                                     + "' does not implement AuthenticationMechanism");
        }

        try {
            AuthenticationMechanism mech = (AuthenticationMechanism) clazz.newInstance();
            int optionPrefixLen = MECH_OPTION_PREFIX.length();
            if(args != null){
                for(String attribute:args.getKeys()){
                    // The prefix is stripped before the option is passed on; for example,
                    // "mechanism_option_timeout" becomes the attribute "timeout". The
                    // specification's mechanism options are applied after these.
                    if(attribute.startsWith(MECH_OPTION_PREFIX)) {
                        String optionName = attribute.substring(optionPrefixLen);
                        mech.setAttribute(optionName,
                                          args.getStringError(attribute));
                    }
                }
            }

            if (r.hasMechanism()) {
                for(Specification.Option i : r.getMechanism().getOptionsList()) {
                    mech.setAttribute(i.getKey(), i.getValue());
                }
            }
            return mech;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Groups the registered realms by their session_key attribute. Multimaps.index builds its own
     * copy, so removing realms from _realms while going through the result does not change it.
     */
    public ListMultimap<String, AuthenticationRealm> groupRealmsBySessionKey() {
        return Multimaps.index(_realms.values(),new Function<AuthenticationRealm, String>() {
            @Override
            public String apply(AuthenticationRealm input) {
                String attribute = input.getAttribute("session_key");
                // Realms without a session key each get a random "none-" key, so they are not
                // grouped with one another and are not treated as sharing a key.
                if (attribute == null) {
                    attribute = "none-" + Math.random();
                }

                return attribute;
            }
            
        });
    }

    /**
     * Searches the ListMultimap for any session keys that are shared by
     * multiple realms.  Remove those realm for the list of known realms,
     * since there is no way disambiguate them in requests based on the
     * session key alone.
     *
     * @param realmGroupings a ListMultiMap contain the list of realms for every
     * authentication server.  Those with a single entry keyed by a given
     * session key may be kept.  Longer lists must be removed from the system.
     * @return a list of all realms that had to be removed.
     */
    public List<AuthenticationRealm>
    removeRealmsWithSharedSessionKeys(ListMultimap<String, AuthenticationRealm> realmGroupings) {
    	List<AuthenticationRealm> removedRealms = new ArrayList<>();
        for (String key : realmGroupings.keySet()) {
            // Only groups with more than one realm are dropped; for example, two realms that both
            // use key "s" are both removed from _realms and returned.
            if (key != null && realmGroupings.get(key).size() > 1) {
                // remember realmNames to avoid overwriting the set
                List<String> realmNames = new LinkedList<>();

                for (AuthenticationRealm authenticationRealm : realmGroupings.get(key)) {
                    realmNames.add(authenticationRealm.getRealmName());
                    _realms.values().remove(authenticationRealm);
                    removedRealms.add(authenticationRealm);
                }

                _logger.warn("Session key " + key
                             + " is shared by realms "
                             + StringUtils.join(realmNames, ", ")
                             + ". These realms have been disabled.");
            }
        }
        return removedRealms;
    }
}
