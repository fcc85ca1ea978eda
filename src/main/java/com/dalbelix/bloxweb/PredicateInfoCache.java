/*
 * Caches PredicateInfo records for one workspace and fetches unknown names from the connectblox
 * server in a single read-only bulk request. getAll answers from the cache first, then from fixed
 * entries for primitive type names, and loads only the remaining names. Loaded records are stored
 * under their qualified name and, when present, under their display name as well. Entries stay
 * until remove or clear; the copy constructor starts from another cache's current entries for a
 * different workspace.
 */
package com.dalbelix.bloxweb;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalbelix.common.protocol.CommonProto.PredicateInfo;
import com.dalbelix.connect.ConnectBlox;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

public class PredicateInfoCache {

    private String _workspace;
    /**
     * A concurrent map lets several threads read and fill the cache without external locking.
     */
    private final Map<String, PredicateInfo> _cache;

    /*
     * Default entries for built-in primitive types. Note - entries in _cache
     * may shadow these.
     */
    private static final ImmutableMap<String, PredicateInfo> _primitiveTypes =
        ImmutableMap.<String, PredicateInfo>builder()
            .put("string",
                PredicateInfo.newBuilder().setQualifiedName("string")
                    .buildPartial())
            .put("int",
                PredicateInfo.newBuilder().setQualifiedName("int")
                    .buildPartial())
            .put("float",
                PredicateInfo.newBuilder().setQualifiedName("float")
                    .buildPartial())
            .put("decimal",
                PredicateInfo.newBuilder().setQualifiedName("decimal")
                    .buildPartial())
            .put("boolean",
                PredicateInfo.newBuilder().setQualifiedName("boolean")
                    .buildPartial())
            .put("datetime",
                PredicateInfo.newBuilder().setQualifiedName("datetime")
                    .buildPartial())
            .build();

    public PredicateInfoCache(String workspace) {
        _workspace = workspace;
        _cache = Maps.newConcurrentMap();
    }

    /**
     * Copies the other cache's entries as they stand now into a new map; later changes to either
     * cache are not seen by the other.
     */
    public PredicateInfoCache(PredicateInfoCache other,
                              String workspace) {
        _workspace = workspace;
        _cache = new ConcurrentHashMap<>(other._cache);
    }

    /**
     * Returns null when no entry ends up under exactly this name, e.g. when the server returns the
     * record under a different qualified name that has no matching display name.
     */
    public PredicateInfo get(String s) {
        return getAll(Collections.singletonList(s)).get(s);
    }

    public Map<String, PredicateInfo> getAll(Iterable<String> s) {
        Map<String, PredicateInfo> predInfo;

        // scan the _cache to see what we already have
        predInfo = Maps.newHashMap();
        List<String> missing = Lists.newArrayList();
        // empty records whether any names were given; an empty input skips the early return and
        // still issues a load request, with an empty list.
        boolean empty = true;
        for (String name : s) {
            empty = false;
            PredicateInfo pi = _cache.get(name);
            if (pi != null) {
                predInfo.put(name, pi);
            } else {
                pi = _primitiveTypes.get(name);
                if (pi != null) {
                    predInfo.put(name, pi);
                } else {
                    // not found
                    missing.add(name);
                }
            }
        }

        // if names were asked for and none are missing, return early
        if (missing.isEmpty() && !empty) return predInfo;

        // load what we didn't already have
        List<PredicateInfo> infos = loadPredicateInfo(missing);

        // cache the loaded entries
        for (PredicateInfo pi : infos) {
            // Results are keyed by the names the server returns, not the requested ones; a request
            // by display name lands in predInfo under both the qualified and the display name.
            String qname = pi.getQualifiedName();
            _cache.put(qname, pi);
            predInfo.put(qname, pi);

            // sometimes the pred info object has completely different
            // qualified and display names. In this case, cache it for
            // both the qualified and the display name.
            if (pi.hasDisplayName()) {
                qname = pi.getDisplayName();
                _cache.put(qname, pi);
                predInfo.put(qname, pi);
            }
        }

        return predInfo;
    }

    public void remove(String name) {
        _cache.remove(name);
    }

    public void clear() {
        _cache.clear();
    }

    /**
     * Sends one read-only transaction holding a bulk predicate-info command and blocks on the
     * future; results are read from the transaction's first command.
     */
    private List<PredicateInfo> loadPredicateInfo(List<String> predicates) {
        // new request
        ConnectBlox.Request.Builder request =
            ConnectBloxUtils.buildTransactionReadOnly(_workspace,
                ConnectBloxUtils.buildPredicateInfoBulk(predicates));

        // query for missing
        try {
            ConnectBlox.Response response =
                ConnectBloxExecutors.execute().execute(request).get();

            // A server-side exception in the response becomes a RuntimeException with its message,
            // as do interruption and execution failures below, so callers of get and getAll see
            // only unchecked exceptions.
            if (response.hasException()) {
                throw new RuntimeException(response.getException().getMessage());
            }

            return ConnectBloxUtils.extractPredicateInfoBulk(
                response.getTransaction().getCommand(0));

        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted predinfo lookup.", e);
        } catch (ExecutionException e) {
            throw new RuntimeException("Error in predinfo lookup.", e);
        }
    }

}
