package com.dalbelix.bloxweb.logic;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalbelix.bloxweb.PredicateInfoCache;
import com.dalbelix.common.protocol.CommonProto;

import java.util.List;
import java.util.Map;

/**
 * Resolves predicate names to signatures through two levels: a concurrent map of signatures
 * already built, in front of a PredicateInfoCache. Lookups check the map first, fall back to the
 * info cache, and store each signature they build. invalidateAll drops names from both levels so
 * that the next lookup fetches them again.
 */
public class CacheEnvironment implements Environment
{
    private final PredicateInfoCache _cache;
    private final Map<String, PredicateSignature> _preds = Maps.newConcurrentMap();

    public CacheEnvironment(PredicateInfoCache cache)
    {
        _cache = cache;
    }

    @Override
    public void invalidateAll(Iterable<String> predicateNames)
    {
        for(String predName : predicateNames)
        {
            // Both levels are cleared; otherwise the next lookup would rebuild the same stale
            // signature from the info cache.
            _preds.remove(predName);
            _cache.remove(predName);
        }
    }

    @Override
    public PredicateSignature get(String predName)
    {
        PredicateSignature sig = _preds.get(predName);

        // Two threads may both miss and build a signature; the later put replaces the earlier one,
        // and the two compare equal by name.
        if (sig == null)
        {
            CommonProto.PredicateInfo info = _cache.get(predName);

            // Unlike getAll, which silently leaves out unknown names, a single lookup of an
            // unknown name throws.
            if (info == null)
                throw new RuntimeException("predicate not defined in environment: "+predName);

            sig = new PredicateSignature(info);
            _preds.put(predName, sig);
        }

        return sig;
    }

    @Override
    public Map<String, PredicateSignature> getAll(Iterable<String> predNames)
    {
        List<String> uncachedPredicateNames = Lists.newArrayList();
        Map<String, PredicateSignature> result = Maps.newHashMap();

        // Look in the local cache of signatures
        for (String predName : predNames) {

            PredicateSignature sig = _preds.get(predName);
            if (sig != null)
            {
                result.put(predName, sig);
            }
            else
            {
                // Misses are collected so that the info cache is asked once for all of them rather
                // than once per name.
                uncachedPredicateNames.add(predName);
            }
        }

        // Load the remaining predicates from the predicate info cache
        if (!uncachedPredicateNames.isEmpty())
        {
            // Names the info cache does not return are left out of the result, so callers must
            // expect absent keys.
            for (Map.Entry<String, CommonProto.PredicateInfo> entry : _cache.getAll(uncachedPredicateNames).entrySet())
            {
                PredicateSignature predicateSignature = new PredicateSignature(entry.getValue());
                result.put(entry.getKey(), predicateSignature);
                _preds.put(entry.getKey(), predicateSignature);
            }
        }

        return result;
    }
}
