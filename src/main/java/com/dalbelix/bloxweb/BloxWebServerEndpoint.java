package com.dalbelix.bloxweb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
  * An endpoint of the web server, identified by an id and a type, with an
  * optional port and the groups it serves.
  * An endpoint without groups serves the "lb:web:no-group" group.
  */
public final class BloxWebServerEndpoint
{
  protected final String _id;
  protected final String _type;
  protected final Integer _port; 
  protected final Set<String> _groups;
  protected final boolean _authenticated;

  public BloxWebServerEndpoint(String id, 
      String type,
      Collection<String> groups,
      boolean authenticated)
  {
    this(id, type, null, groups, authenticated);
  }

  /**
    * @param port might be null, indicating that the endpoint has no port
    */
  public BloxWebServerEndpoint(String id, 
      String type,
      Integer port,
      Collection<String> groups,
      boolean authenticated)
  {
    _id = id;
    _type = type;
    _port = port;
    _authenticated = authenticated;

    if (groups.isEmpty())
      _groups = Collections.singleton("lb:web:no-group");
    else
      _groups = new HashSet<String>(groups);
  }

  public static Map<String, List<BloxWebServerEndpoint>> 
    getEndpointsByGroupName(Set<BloxWebServerEndpoint> endpoints)
  {
    Map<String, List<BloxWebServerEndpoint>> grouped = 
      new HashMap<String, List<BloxWebServerEndpoint>>();

    // collect the endpoints of each group name
    for (BloxWebServerEndpoint endpoint : endpoints)
    {
      for (String group : endpoint.getGroupNames())
      {
        if (!grouped.containsKey(group))
          grouped.put(group, new ArrayList<BloxWebServerEndpoint>());

        List<BloxWebServerEndpoint> endpointList = grouped.get(group);
        endpointList.add(endpoint);
      }
    }

    return grouped;
  }

  public String getId()
  {
    return _id;
  }

  public String getType()
  {
    return _type;
  }

  public boolean hasPort()
  {
    return (_port != null);
  }

  public Integer getPort()
  {
    return _port;
  }

  public Set<String> getGroupNames()
  {
    return _groups;
  }

  public boolean hasGroup(String group)
  {
    if (group == null)
    {
      throw new IllegalArgumentException(
          "group parameter must not be null");
    }

    return _groups.contains(group);
  }

  public boolean requiresAuthentication()
  {
    return _authenticated;
  }

  /**
    * A human readable description of this endpoint.
    */
  public String getDescription()
  {
    return _id + " (" + _type 
      + ((_port == null) ? "" : (" port: " + _port))
      + ", serving groups: " + _groups + ")";
  }

  public String toString()
  {
    return _id;
  }
}
