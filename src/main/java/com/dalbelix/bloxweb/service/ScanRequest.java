/*
 * Holds the options of one scan as a fluent builder in which each setter returns this so calls
 * chain. The config workspace is kept both as a name and as a Workspace object, and the two
 * setConfigWorkspace overloads keep them consistent. Host workspaces start as an empty list, so
 * hasHostWorkspaces is false until one is set, and the schema and load flags all start true.
 */
package com.dalbelix.bloxweb.service;

import com.dalbelix.bloxweb.Workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * What one workspace scan loads: the config workspace that declares services, realms and CORS
 * rules, optionally the host workspaces whose services to load, and which parts to load. By
 * default everything is loaded and a workspace without the service schema is skipped.
 */
public class ScanRequest
{
  private String _configWorkspaceName;
  private Workspace _configWorkspace;
  private List<String> _hostWorkspaces = new ArrayList<String>();
  private boolean _ignoreMissingSchema = true;
  private boolean _loadServices = true;
  private boolean _loadCorsRules = true;
  private boolean _loadAuthenticationRealms = true;

  public ScanRequest setConfigWorkspace(String name)
  {
    _configWorkspaceName = name;
    // Dropping any held Workspace makes getConfigWorkspace build a fresh one from the new name
    // instead of returning one for the old name.
    _configWorkspace = null;
    return this;
  }

  public ScanRequest setConfigWorkspace(Workspace workspace)
  {
    _configWorkspaceName = workspace.getName();
    _configWorkspace = workspace;
    return this;
  }

  public String getConfigWorkspaceName()
  {
    return _configWorkspaceName;
  }

  public Workspace getConfigWorkspace()
  {
    // Built from the name on the first call and reused on later calls.
    if (_configWorkspace == null)
      _configWorkspace = new Workspace(_configWorkspaceName);
    return _configWorkspace;
  }

  public ScanRequest setHostWorkspace(String name)
  {
    return setHostWorkspaces(Collections.singletonList(name));
  }

  public ScanRequest setHostWorkspaces(List<String> names)
  {
    // Copying means later changes to the caller's list do not reach this request; setHostWorkspace
    // passes a one-element list.
    _hostWorkspaces = new ArrayList<String>(names);
    return this;
  }

  public Collection<String> getHostWorkspaces()
  {
    // Returns the internal list itself, so changes made through it alter this request.
    return _hostWorkspaces;
  }

  public boolean hasHostWorkspaces()
  {
    return !_hostWorkspaces.isEmpty();
  }

  public boolean ignoreMissingSchema()
  {
    return _ignoreMissingSchema;
  }

  public ScanRequest ignoreMissingSchema(boolean ignore)
  {
    _ignoreMissingSchema = ignore;
    return this;
  }

  public boolean loadServices()
  {
    return _loadServices;
  }

  public ScanRequest loadServices(boolean load)
  {
    _loadServices = load;
    return this;
  }

  public boolean loadCorsRules()
  {
    return _loadCorsRules;
  }

  public ScanRequest loadCorsRules(boolean load)
  {
    _loadCorsRules = load;
    return this;
  }

  public boolean loadAuthenticationRealms()
  {
    return _loadAuthenticationRealms;
  }

  public ScanRequest loadAuthenticationRealms(boolean load)
  {
    _loadAuthenticationRealms = load;
    return this;
  }
}
