/*
 * Set built on a Guava cache: each member is a key, and every key maps to one shared placeholder.
 * Members can disappear through whatever eviction or expiry the cache was built with, as well as
 * through remove and clear.
 */
package com.dalbelix.bloxweb.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class SetCache<V> {
    /**
     * Single placeholder value stored for every key, since only the keys matter.
     */
    private static final Object DUMMY = new Object();
    protected final Cache<V, Object> _cache;

    public SetCache() {
        _cache = CacheBuilder.newBuilder().build();
    }

    public SetCache(Cache<V, Object> cache) {
        _cache = cache;
    }

    public SetCache<V> add(V element) {
        _cache.put(element, DUMMY);
        return this;
    }
    
    /**
     * Cache.get calls the loader only when the key is missing, so the flag shows whether this call
     * inserted the element. The one-slot array lets the anonymous class set a captured local.
     */
    public boolean addIfAbsent(V element) {
        try {
            boolean[] isNew = { false };
            _cache.get(element, new Callable<Object>(){
                public Object call() {
                    isNew[0] = true;
                    return DUMMY;
                }
            });

            return isNew[0];
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public SetCache<V> remove(V element) {
        _cache.invalidate(element);
        return this;
    }

    public boolean contains(V element) {
        // Null once the entry is removed, evicted or expired, so contains turns false.
        return _cache.getIfPresent(element) != null;
    }

    public void clear() {
        _cache.invalidateAll();
    }
    
    public Set<V> getAll() {
        // A live view backed by the cache, not a copy, so later removals show up in it.
        return _cache.asMap().keySet();
    }
}
