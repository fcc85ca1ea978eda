/*
 * Keeps, per endpoint id, a Jetty PathMap from rule prefix to CORS rule. addCorsRules fills the
 * map of each given endpoint, getCorsRule and hasCorsRule look up a request path in it, and clear
 * drops every endpoint's map. Every method is synchronized on the instance, so lookups never see a
 * half-filled map.
 */
package com.dalbelix.bloxweb.service;

import com.dalbelix.bloxweb.BloxWebServerEndpoint;
import com.dalbelix.bloxweb.internal.Specification;

import org.eclipse.jetty.http.PathMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The CORS rules found in workspaces, per endpoint. A rule's prefix is matched against the request
 * path the same way service prefixes are (Jetty PathMap).
 */
public class CorsRules
{
  private final Map<String, PathMap> _rulesByEndpoint = new HashMap<String, PathMap>();

  public synchronized void clear()
  {
    _rulesByEndpoint.clear();
  }

  public synchronized void addCorsRules(List<Specification.CORSRule> rules,
    Set<BloxWebServerEndpoint> endpoints)
  {
    for (BloxWebServerEndpoint endpoint : endpoints)
    {
      PathMap pathMap = _rulesByEndpoint.get(endpoint.getId());
      if (pathMap == null)
      {
        pathMap = new PathMap();
        _rulesByEndpoint.put(endpoint.getId(), pathMap);
      }
      // Putting a prefix already in the endpoint's map replaces its rule, so for equal prefixes
      // the rule added last wins.
      for (Specification.CORSRule rule : rules)
        pathMap.put(rule.getPrefix(), rule);
    }
  }

  public synchronized boolean hasCorsRule(BloxWebServerEndpoint endpoint, String path)
  {
    return getCorsRule(endpoint, path) != null;
  }

  public synchronized Specification.CORSRule getCorsRule(BloxWebServerEndpoint endpoint, String path)
  {
    PathMap pathMap = _rulesByEndpoint.get(endpoint.getId());
    // An endpoint with no rules added, or a null path, gives null rather than a lookup, so
    // hasCorsRule is then false.
    if (pathMap == null || path == null)
      return null;
    return (Specification.CORSRule) pathMap.match(path);
  }
}
