/*
 * Static helpers that locate a configuration inside a jar, filter names by prefix and render
 * configuration maps back to INI-style text. getConfigString writes top-level options under a
 * [global] header and then every other section, each through addConfigMap.
 */
package com.dalbelix.bloxweb.config;

import com.dalbelix.bloxweb.UsageException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class ConfigUtils
{
  public static Config getConfigFromJar(File jarFile)
  {
    return new Config(getConfigURLFromJar(jarFile));
  }
  
  public static URL getConfigURLFromJar(File jarFile)
  {
    if (!jarFile.exists())
    {
      throw new IllegalArgumentException("jar file '"
          + jarFile.getAbsolutePath() + "' does not exist");
    }

    try
    {
      // Only the jar's existence is checked here; whether it has an lb-web-server.config entry is
      // left to the later load.
      return new URL("jar:file:" + jarFile.getAbsolutePath()
          + "!/lb-web-server.config");
    }
    catch (MalformedURLException e)
    {
      throw new UsageException(e.getMessage());
    }
  }
  
  public static Set<String> getPrefixed(String prefix, Set<String> inputSet)
  {
    Set<String> set = new HashSet<String>();

    for (String key : inputSet)
    {
      // The match is case-sensitive, and an empty prefix keeps every name.
      if (key.startsWith(prefix))
        set.add(key);
    }

    return set;
  }  
  
  public static String getConfigMapString(ConfigMap config)
  {
    StringBuilder sb = new StringBuilder();
    addConfigMap(sb, config);
    return sb.toString();
  }
  
  public static String getConfigString(Config config)
  {
    StringBuilder sb = new StringBuilder();
    
    addSectionHeader(sb, "global");
    // config.getKeys includes inherited keys, so the text shows the merged view rather than one
    // file alone.
    addConfigMap(sb, config);

    for (String sectionName : config.getSectionNames())
    {
      // Skipped because buildSections always adds an empty global Section and the top-level
      // options are already written above.
      if ("global".equals(sectionName))
      {
        continue;
      }
      
      Section section = config.getSection(sectionName);
      addSection(sb, section);
    }
    
    return sb.toString();
  }

  public static String getSectionString(Section section)
  {
    StringBuilder sb = new StringBuilder();
    addSection(sb, section);
    return sb.toString();
  }
  
  private static void addSection(StringBuilder sb, Section section)
  {
    addSectionHeader(sb, section.getSectionName());
    addConfigMap(sb, section);
  }

  private static void addSectionHeader(StringBuilder sb, String sectionName)
  {
    sb.append("[");
    sb.append(sectionName);
    sb.append("]");
    sb.append("\n");
  }
  
  private static void addConfigMap(StringBuilder sb, ConfigMap config)
  {
    // Key order follows set iteration and is not sorted; the trailing blank line separates
    // sections.
    for (String key : config.getKeys())
    {
      String value = config.getString(key);
      sb.append(key);
      sb.append(" = ");
      sb.append(value);
      sb.append("\n");
    }

    sb.append("\n");
  }
}
