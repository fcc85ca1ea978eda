/*
 * Keeps a set of live elements plus a second set that remembers elements after they leave the live
 * set, until a write-based expiry drops them. remove, clear and destroy decide whether leaving
 * elements are remembered, and addIfAbsent checks the remembered set before the live one. An
 * element that was just removed therefore cannot be re-added until its lingering entry expires or
 * destroy forgets it.
 */
package com.dalbelix.bloxweb.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Set cache with lingering set to remember potentially evicted elements.
 * 
 */
public class LingeringSetCache<V> {
    /**
     * Result of addIfAbsent: ABSENT means the call added the element, IN_CACHE means it was
     * already live, and IN_LINGERING means it was refused because it was recently removed.
     */
    public enum ValueStatus {
        IN_CACHE, IN_LINGERING, ABSENT
    }
    
    protected final SetCache<V> _values, _lingeringValues;
    /**
     * The caller's cache sets the live set's eviction. The lingering entries expire a fixed time
     * after their latest write, so each later remove restarts the clock.
     */
    public LingeringSetCache(Cache<V, Object> cache,
        long lingeringExpirationDuration,
        TimeUnit lingeringExpirationUnit)
    {
        Cache<V, Object> lingeringCache = CacheBuilder.newBuilder()
            .expireAfterWrite(lingeringExpirationDuration, lingeringExpirationUnit)
            .build();

        _lingeringValues = new SetCache<>(lingeringCache);
        _values = new SetCache<>(cache);
    }
    public LingeringSetCache(Cache<V, Object> cache, Cache<V, Object> lingeringCache)
    {
        _lingeringValues = new SetCache<>(lingeringCache);
        _values = new SetCache<>(cache);
    }

    /**
     * The live cache is built with no size or time limit, so elements leave it only through
     * remove, destroy or clear.
     */
    public LingeringSetCache(long lingeringExpirationDuration,
        TimeUnit lingeringExpirationUnit)
    {
        Cache<V, Object> cache = CacheBuilder.newBuilder().build();
        Cache<V, Object> lingeringCache = CacheBuilder.newBuilder()
            .expireAfterWrite(
                lingeringExpirationDuration, lingeringExpirationUnit)
            .build();

        _lingeringValues = new SetCache<>(lingeringCache);
        _values = new SetCache<>(cache);
    }


    public LingeringSetCache<V> add(V element) {
        _values.add(element);
        return this;
    }

    /**
     * Example: after remove(x), addIfAbsent(x) returns IN_LINGERING and x stays out of the live
     * set; after destroy(x) the same call adds x and returns ABSENT.
     */
    public synchronized ValueStatus addIfAbsent(V element)
    {
        if (!_lingeringValues.contains(element)) {
            return _values.addIfAbsent(element)
                ? ValueStatus.ABSENT : ValueStatus.IN_CACHE;
        }

        return ValueStatus.IN_LINGERING;
    }

    /**
     * Removes element and adds it to lingering cache.
     * 
     */
    public synchronized LingeringSetCache<V> remove(V element) {
        // Recording the element in the lingering set keeps contains true and makes addIfAbsent
        // refuse it until the entry expires.
        _lingeringValues.add(element);
        _values.remove(element);
        return this;
    }

    /**
     * Unlike remove, this forgets the element completely, so a later addIfAbsent can add it again
     * right away.
     */
    public synchronized LingeringSetCache<V> destroy(V element) {
        _lingeringValues.remove(element);
        _values.remove(element);
        return this;
    }


    public synchronized boolean contains(V element) {
        return _values.contains(element) || _lingeringValues.contains(element);
    }

    public synchronized void clear() {
        // getAll is a live view of the cache's keys, so every element is copied into the lingering
        // set before the live cache is emptied; the other order would copy nothing.
        for (V e : _values.getAll()) {
            _lingeringValues.add(e);
        }
        _values.clear();
    }
}
