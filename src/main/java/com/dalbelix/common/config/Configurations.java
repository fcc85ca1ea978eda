package com.dalbelix.common.config;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;

/**
 * Finds and reads a named INI config file, such as lb-server.config, in the config folders of the
 * directories that environment variables name: $VAR/config/NAME.
 *
 * Every file found is read, in the order the variables are given, and a later file overrides the
 * keys of an earlier one. So the first variable names the default installation and the last the
 * deployment, the same layering as the web server's default and deployment configs. Unset
 * variables and missing files are skipped.
 */
public final class Configurations
{
  /**
   * For files that have no variables of their own (the database's lb-server.config): the
   * installation, then the deployment.
   */
  private static final String[] DEFAULT_ENV_VARS =
      new String[] { "DALBELIX_HOME", "LB_DEPLOYMENT_HOME" };

  private Configurations()
  {
  }

  public static Optional<Configuration> loadConfiguration(String fileName)
  {
    return loadConfiguration(fileName, DEFAULT_ENV_VARS);
  }

  public static Optional<Configuration> loadConfiguration(String fileName, String[] envVars)
  {
    return loadConfiguration(fileName, envVars, System::getenv);
  }

  static Optional<Configuration> loadConfiguration(String fileName, String[] envVars,
      Function<String, String> env)
  {
    Map<String, String> settings = new HashMap<String, String>();
    boolean found = false;

    for (String var : envVars)
    {
      String dir = env.apply(var);
      if (dir == null || dir.isEmpty())
      {
        continue;
      }
      File file = new File(new File(dir, "config"), fileName);
      if (file.isFile())
      {
        read(file, settings);
        found = true;
      }
    }

    return found ? Optional.of(new Configuration(settings)) : Optional.<Configuration>empty();
  }

  private static void read(File file, Map<String, String> settings)
  {
    HierarchicalINIConfiguration ini = new HierarchicalINIConfiguration();
    // Commas stay inside values.
    ini.setDelimiterParsingDisabled(true);
    try
    {
      ini.load(file);
    }
    catch (ConfigurationException e)
    {
      throw new RuntimeException("Could not read configuration file " + file + ": "
          + e.getMessage(), e);
    }

    for (Iterator<String> it = ini.getKeys(); it.hasNext();)
    {
      String key = it.next();
      settings.put(key, ini.getString(key));
    }
  }
}
