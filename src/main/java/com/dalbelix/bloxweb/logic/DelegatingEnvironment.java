package com.dalbelix.bloxweb.logic;

import com.beust.jcommander.internal.Lists;
import com.beust.jcommander.internal.Maps;
import com.dalbelix.common.protocol.CommonProto;

import java.util.List;
import java.util.Map;

/**
 * Lays a fixed map of predicate infos over another environment. Names found in the map are
 * answered from it, and all other names go to the delegate.
 */
public class DelegatingEnvironment implements Environment
{
    final Map<String, CommonProto.PredicateInfo> _predInfos;
    final Environment _delegate; 
    
    public DelegatingEnvironment(Environment delegate, Map<String, CommonProto.PredicateInfo> predInfos)
    {
        this._delegate = delegate;
        this._predInfos = predInfos;
    }

    @Override
    public void invalidateAll(Iterable<String> predicateNames)
    {
        // Only the delegate is invalidated; entries in the overlay map stay in effect.
        _delegate.invalidateAll(predicateNames);
    }

    @Override
    public PredicateSignature get(String predName)
    {
        // Builds a fresh signature on every call, because overlay lookups are not cached.
        if (_predInfos.containsKey(predName))
            return new PredicateSignature(_predInfos.get(predName));
        
        return _delegate.get(predName);
    }

    @Override
    public Map<String, PredicateSignature> getAll(Iterable<String> predNames)
    {
        Map<String, PredicateSignature> result = Maps.newHashMap();
        List<String> unmapped = Lists.newArrayList();
        
        for (String pred : predNames)
        {
            if (_predInfos.containsKey(pred))
                result.put(pred, new PredicateSignature(_predInfos.get(pred)));
            else
                unmapped.add(pred);
        }
        
        // Overlay names are never sent to the delegate. The delegate is still called when the
        // unmapped list is empty.
        result.putAll(_delegate.getAll(unmapped));
        
        return result;
    }
}
