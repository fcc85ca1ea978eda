package com.dalbelix.bloxweb.logic;

import java.util.Map;

/**
 * Looks up predicate signatures by name and can drop stale entries.
 */
public interface Environment
{
    void invalidateAll(Iterable<String> predicateNames);
    
    PredicateSignature get(String pred);
    
    Map<String, PredicateSignature> getAll(Iterable<String> preds);
}
