/*
 * Loads INI configuration from a URL, file or stream, following the same steps for each source.
 * Each public load wraps its source in an INILoader, whose run creates a fresh
 * HierarchicalINIConfiguration, disables list splitting and loads. run then rejects keys repeated
 * with different values, and files that have both an unnamed initial section and a global section.
 * Any ConfigurationException from loading or checking surfaces as an unchecked RuntimeException.
 */
package com.dalbelix.bloxweb.config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;

public class HierarchicalConfigUtils
{
  private static abstract class INILoader
  {
    abstract public void load(HierarchicalINIConfiguration settings)
        throws ConfigurationException;

    public HierarchicalINIConfiguration run()
    {
      try
      {
        HierarchicalINIConfiguration settings =
            new HierarchicalINIConfiguration();
        // Must come before load: with delimiter parsing on, a value such as "a,b" would be split
        // into a list and could then fail checkForDuplicates; here it stays one string for
        // ConfigMap.getList to split.
        settings.setDelimiterParsingDisabled(true);
        load(settings);
        checkForDuplicates(settings);
        checkGlobalSection(settings);
        return settings;
      }
      catch (ConfigurationException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  public static HierarchicalINIConfiguration load(final URL url)
  {
    return new INILoader()
    {
      @Override
      public void load(HierarchicalINIConfiguration settings)
          throws ConfigurationException
      {
        settings.load(url);
      }
    }.run();
  }
  
  public static HierarchicalINIConfiguration load(final File file)
  {
    return new INILoader()
    {
      @Override
      public void load(HierarchicalINIConfiguration settings)
          throws ConfigurationException
      {
        settings.load(file);
      }
    }.run();
  }
  
  
  public static HierarchicalINIConfiguration load(final InputStream in)
  {
    return new INILoader()
    {
      @Override
      public void load(HierarchicalINIConfiguration settings)
          throws ConfigurationException
      { 
        settings.load(in);
      }
    }.run();
  }
  

  public static void checkForDuplicates(
      HierarchicalINIConfiguration settings) throws ConfigurationException
  {
    for (Iterator<String> it = settings.getKeys(); it.hasNext();)
    {
      String key = it.next();
      Object value = settings.getProperty(key);
      // A key repeated in the source is stored as a List; identical repeats pass, but any unequal
      // pair fails, e.g. port = 80 twice is accepted, while port = 80 then port = 81 throws.
      if (value instanceof List)
      {
        List<?> values = (List<?>) value;
        for (int i = 0; i < values.size(); i++)
        {
          for (int j = i + 1; j < values.size(); j++)
          {
            if (!values.get(i).equals(values.get(j)))
            {
              throw new ConfigurationException("Config section " + key +
                  " has been defined with multiple values: " + value);
            }
          }
        }      
      }
    }
  }

  @SuppressWarnings("unchecked")
  public static void checkGlobalSection(
      HierarchicalINIConfiguration settings) throws ConfigurationException
  {
    boolean foundInitial = false;
    
    for (String sname : (Set<String>) (Set<?>) settings.getSections())
    {
      // The unnamed initial section appears with a null name; finding it and global both, in
      // either order, throws.
      if (sname == null || "global".equals(sname))
      {
        if (!foundInitial)
        {
          foundInitial = true;
        }
        else
        {
          throw new ConfigurationException
            ("Config file must not have both an unnamed initial section and a global section");
        }
      }
    }
  }
}
