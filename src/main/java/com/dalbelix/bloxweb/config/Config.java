/*
 * Holds an immutable set of top-level options plus named sections, with an optional parent Config
 * consulted for anything not declared locally. Options are loaded from an INI source or copied
 * from another map. Loading constructors parse through HierarchicalConfigUtils, then buildSections
 * and buildConfigs substitute $(VAR) tokens from environment-derived variables into every value.
 * Top-level options come from the unnamed initial section or a section named global, and every
 * other section becomes a Section owned by this Config. Key and section lookups check this level
 * first and then walk up the parent chain, and equality compares the merged views.
 */
package com.dalbelix.bloxweb.config;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.dalbelix.bloxweb.UsageException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;

/**
 * Immutable representation of the DalbeLix web server configuration. A
 * configuration file is divided into two types of config items, global and
 * section specific properties.
 * <p>
 * The configuration file format is based on INI-like file format. The file may
 * optionally begin with an unnamed section, followed by named sections, where
 * each section is named in with square brackets.
 * <p>
 * Example configuration file:
 * 
 * <pre>
 * option1 = value1 ; property not within a section
 * option2 = value2
 * 
 * [section1]
 * option1 = sec1.value1
 * option2 = sec1.value2
 * </pre>
 * 
 * Global option can be declared at the beginning of the file or within a
 * section called <code>global</code>.
 */
public final class Config extends AbstractConfigMap
{
  /**
   * Null when built from a Map or a ConfigMap; section lookups then go straight to the parent.
   */
  private final ImmutableMap<String, Section> _sections;
  private final ImmutableMap<String, String> _configs;
  private final Config _parent;

  public Config(Config config)
  {
    this(config, null);
  }

  public Config(Config config, Config parent)
  {
    this._parent = parent;
    // getMap includes keys inherited from the source's parents, so this copy flattens them into
    // the new Config.
    this._configs = ImmutableMap.copyOf(config.getMap());

    ImmutableMap.Builder<String, Section> sections = new ImmutableMap.Builder<String, Section>();

    for (String sectionName : config.getSectionNames())
    {
      Section old = config.getSection(sectionName);
      // getSectionNames includes inherited sections, so each one is re-created with this Config as
      // its owner.
      Section section = new Section(sectionName, this, old.getMap());
      sections.put(sectionName, section);
    }

    this._sections = sections.build();
  }

  public Config(File configFile)
  {
    this(configFile, null);
  }

  public Config(File configFile, Config parent)
  {
    this._parent = parent;

    if (!configFile.exists())
    {
      throw new UsageException("configuration file does not exist: '"
          + configFile.getPath() + "'");
    }

    HierarchicalINIConfiguration settings = HierarchicalConfigUtils
        .load(configFile);

    Map<String, String> variableMap = getVariableMap();
    // Only the File constructors define CONFIG_DIR, the absolute directory holding the file, so
    // $(CONFIG_DIR) stays literal in values read from a URL, stream or string.
    variableMap.put("CONFIG_DIR", configFile.getAbsoluteFile()
        .getParentFile().getAbsolutePath());

    this._sections = buildSections(settings, variableMap);
    this._configs = buildConfigs(settings, variableMap);
  }

  public Config(URL url)
  {
    this(url, null);
  }

  public Config(URL url, Config parent)
  {
    this._parent = parent;

    HierarchicalINIConfiguration settings = HierarchicalConfigUtils.load(url);

    Map<String, String> variableMap = getVariableMap();

    this._sections = buildSections(settings, variableMap);
    this._configs = buildConfigs(settings, variableMap);
  }
  
  /**
   * Creates a config from a plain text INI file.
   */
  public Config(String config)
  {
    this(config, null);
  }

  
  /**
   * Creates a config from a plain text INI file.
   */
  public Config(String config, Config parent)
  {
    // getBytes encodes the text with the platform default charset.
    this(new ByteArrayInputStream(config.getBytes()), parent);
  }

  
  public Config(InputStream configStream)
  {
    this(configStream, null);
  }

  public Config(InputStream configStream, Config parent)
  {
    this._parent = parent;

    HierarchicalINIConfiguration settings = HierarchicalConfigUtils
        .load(configStream);

    Map<String, String> variableMap = getVariableMap();

    this._sections = buildSections(settings, variableMap);
    this._configs = buildConfigs(settings, variableMap);
  }

  public Config(Map<String, String> values, Config parent)
  {
    this._parent = parent;
    Map<String, String> variableMap = getVariableMap();
    ImmutableMap.Builder<String, String> mapBuilder = new ImmutableMap.Builder<String, String>();
    
    for (Map.Entry<String,String> entry : values.entrySet())
    {
    	mapBuilder.put(entry.getKey(), substitute(entry.getValue(), variableMap));
    }
    
    this._configs = mapBuilder.build();
    // Null rather than empty; getSection, getSectionNames and getDeclaredSectionNames check for
    // that.
    this._sections = null;
  }
  
  public Config(ConfigMap configMap)
  {
    this._parent = null;
    this._sections = null;

    ImmutableMap.Builder<String, String> map = new ImmutableMap.Builder<String, String>();
    
    for (String key : configMap.getKeys())
    {
    	// ImmutableMap rejects null values, so a key whose getString returns null makes this
    	// builder throw.
    	map.put(key, configMap.getString(key));
    }
    
    this._configs = map.build();  
  }
  
  public String getString(String key)
  {
    return getString(key, null);
  }
  
  public String getString(String key, String defaultValue)
  {
    if (_configs.containsKey(key))
    {
      return _configs.get(key);
    }
    else
    {
      // A local key shadows the parent even if the values differ; the default is returned only
      // when no Config in the chain has the key.
      return hasParent() ? _parent.getString(key, defaultValue) : defaultValue;
    }
  }

  public final boolean contains(String key)
  {
    return _configs.containsKey(key) || (hasParent() && _parent.contains(key));
  }

  public final boolean isSome(String key)
  {
	  // True only for a non-blank value, so a key set to nothing or to whitespace counts as absent
	  // here.
	  return contains(key) && !getString(key).trim().isEmpty();
  }
  
  /**
   * Returns true if the specified section exists.
   *
   * @param sectionName
   *          the name of the section to check.
   */
  public boolean hasSection(String sectionName)
  {
    return getSection(sectionName) != null;
  }
  
  public Section getSection(String sectionName)
  {
    if (_sections != null && _sections.containsKey(sectionName))
    {
      return _sections.get(sectionName);
    }
    else
    {
      return hasParent() ? _parent.getSection(sectionName) : null;
    }
  }

  public Section getParentSection(String sectionName)
  {
    // Skips this level's sections and returns the inherited one that a local section of the same
    // name may override.
    return hasParent() ? _parent.getSection(sectionName) : null;
  }

  public Collection<Section> getSectionsByPrefix(final String prefix)
  {
    // Collections2.transform returns a lazy view, so getSection runs on each access rather than
    // once here.
    return Collections2.transform(getSectionNames(prefix),
        new Function<String, Section>()
        {
          public Section apply(String input)
          {
            return getSection(input);
          }
        });
  }

  public Set<String> getKeys()
  {
    // A fresh set on each call, merged with the inherited keys; callers may modify it without
    // touching this Config.
    Set<String> keys = new HashSet<String>(_configs.keySet());

    if (hasParent())
    {
      keys.addAll(_parent.getKeys());
    }

    return keys;
  }

  public Set<String> getSectionNames()
  {
    Set<String> names = new HashSet<String>();

    if (_sections != null)
    {
      names.addAll(_sections.keySet());
    }

    if (hasParent())
    {
      names.addAll(_parent.getSectionNames());
    }

    return names;    
  }

  public Set<String> getDeclaredSectionNames()
  {
    // Unlike getSectionNames, this ignores the parent chain.
    Set<String> names = new HashSet<String>();
    
    if (_sections != null)
    {
      names.addAll(_sections.keySet());
    }
    
    return names;
  }
  
  public boolean hasParent()
  {
    return _parent != null;
  }

  public Set<String> getSectionNames(String prefix)
  {
    return ConfigUtils.getPrefixed(prefix, getSectionNames());
  }
  
  public Set<String> getDeclaredSectionNames(String prefix)
  {
    return ConfigUtils.getPrefixed(prefix, getDeclaredSectionNames());
  }
  
  public Map<String, Section> getSectionMap()
  {
    // For a name declared at several levels, getSection yields the nearest one.
    Map<String,Section> map = new HashMap<String, Section>();
    
    for (String name : getSectionNames())
    {
      map.put(name, getSection(name));
    }
    
    return map;
  }
  
  @SuppressWarnings("unchecked")
  private ImmutableMap<String, Section> buildSections(
      HierarchicalINIConfiguration settings, Map<String, String> variableMap)
  {
    Map<String, Section> sections = new HashMap<String, Section>();

    for (String sectionName : (Set<String>) (Set<?>) settings.getSections())
    {
      // The unnamed and global sections hold top-level options, which buildConfigs collects
      // instead.
      if (sectionName == null || "global".equals(sectionName))
      {
        continue;
      }

      ImmutableMap.Builder<String, String> options = new ImmutableMap.Builder<String, String>();
      SubnodeConfiguration section = settings.getSection(sectionName);

      for (Iterator<String> it = section.getKeys(); it.hasNext();)
      {
        String name = it.next();
        String value = section.getString(name);
        options.put(name, substitute(value, variableMap));
      }

      Section s = new Section(sectionName, this, options.build());
      sections.put(sectionName, s);
    }

    // global always maps to an empty Section, so it exists even when the file declares no such
    // section.
    sections.put("global", new Section("global", this));

    // _sections is still unassigned here, so getSectionNames returns only the parent's names; a
    // name not declared in this file gets an empty local Section when settings reports that
    // section empty.
    for (String sectionName : getSectionNames())
    {
      if ("global".equals(sectionName) || sections.containsKey(sectionName))
      {
        continue;
      }

      SubnodeConfiguration section = settings.getSection(sectionName);

      if (section.isEmpty())
      {
        sections.put(sectionName, new Section(sectionName, this));
      }
    }

    return ImmutableMap.copyOf(sections);
  }

  @SuppressWarnings("unchecked")
  private ImmutableMap<String, String> buildConfigs(
      HierarchicalINIConfiguration settings, Map<String, String> variableMap)
  {
    ImmutableMap.Builder<String, String> options = new ImmutableMap.Builder<String, String>();

    for (String sectionName : (Set<String>) (Set<?>) settings.getSections())
    {
      // Keeps only the unnamed section (null name) and global; checkGlobalSection rejects files
      // that have both, so the builder does not receive the same key from the two.
      if (sectionName != null && !"global".equals(sectionName))
      {
        continue;
      }

      SubnodeConfiguration section = settings.getSection(sectionName);

      for (Iterator<String> it = section.getKeys(); it.hasNext();)
      {
        String name = it.next();
        String value = section.getString(name);
        options.put(name, substitute(value, variableMap));
      }
    }

    return options.build();
  }
  
  public String getAttrPath(String key)
  {
    // Returns the key unchanged; a Config records no file or section path for its options.
    return key;
  }

  private static Map<String, String> getVariableMap()
  {
    Map<String, String> variableMap = new HashMap<String, String>();

    for (String var : Arrays.asList(
        "LB_DEPLOYMENT_HOME", "DALBELIX_HOME", "HOME"))
    {
      String value = System.getenv(var);

      if (value != null)
      {
        variableMap.put(var, value);
      }
    }

    // Falls back to HOME/lb_deployment without checking that it exists, e.g. HOME=/home/u gives
    // /home/u/lb_deployment.
    if (!variableMap.containsKey("LB_DEPLOYMENT_HOME")
        && variableMap.containsKey("HOME"))
    {
      String home = variableMap.get("HOME");
      File deploymentDir = new File(new File(home), "lb_deployment");
      variableMap.put("LB_DEPLOYMENT_HOME", deploymentDir.getPath());
    }

    return variableMap;
  }

  private static String substitute(String string, Map<String, String> variableMap)
  {
    String result = string;
    
    for (Map.Entry<String, String> var : variableMap.entrySet())
    {
      // Replaces each literal $(NAME) token, e.g. "$(HOME)/data" with HOME=/home/u becomes
      // "/home/u/data"; tokens with no matching variable stay in the value.
      result =
          result.replace("$(" + var.getKey() + ")", var.getValue());
    }
    
    return result;
  }
  
  @Override
  public int hashCode()
  {
    // Built from merged views, so parent contents count, and two configs with the same effective
    // options and sections hash alike.
    return Objects.hashCode(getMap(), getSectionMap());
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    } 
    else if (obj == null)
    {
      return false;
    }
    else if (getClass() != obj.getClass())
    {
      return false;
    }
    
    Config config = (Config) obj;
    
    return Objects.equal(getMap(), config.getMap())
        && Objects.equal(getSectionMap(), config.getSectionMap());
  }
  
  @Override
  public String toString()
  {
    return ConfigUtils.getConfigString(this);
  }
}
