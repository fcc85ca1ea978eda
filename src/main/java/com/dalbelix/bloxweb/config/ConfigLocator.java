/*
 * Finds configuration locations from environment variables. The deployment directory comes from
 * LB_DEPLOYMENT_HOME or, failing that, from HOME/lb_deployment if that directory exists. A
 * deployment config file under its config subdirectory is optional, and a missing one yields null.
 * The default config file under LB_WEBSERVER_HOME/config is required and raises a UsageException
 * when absent.
 */
package com.dalbelix.bloxweb.config;

import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.common.logging.Logger;

import java.io.File;

public class ConfigLocator
{
  public static String getDeploymentDir(Logger log)
  {
    String deploymentDir = System.getenv("LB_DEPLOYMENT_HOME");
    
    if (deploymentDir == null)
    {
      log.info("LB_DEPLOYMENT_HOME environment variable is not defined");
    
      String home = System.getenv("HOME");
      
      if (home != null)
      {
        File homeDir = new File(home);
        File defaultDir = new File(homeDir, "lb_deployment");
        
        // Unlike Config's variable map, this fallback is used only if the directory exists;
        // otherwise the method returns null.
        if (defaultDir.exists())
        {
          log.info("Using default LB_DEPLOYMENT_HOME="+defaultDir);
          deploymentDir = defaultDir.getPath();
        }
        else
        {
          log.info("Default " + defaultDir +
              " does not exist, not using deployment configuration file.");
        }
      }
    }

    return deploymentDir;
  }
  
  public static File getDeploymentConfigFile(String configName, Logger log)
  {
    String deploymentDir = getDeploymentDir(log);
    if (deploymentDir == null)
      return null;
    File configDir = new File(deploymentDir, "config");
    File configFile = new File(configDir, configName);

    // A missing file yields null rather than an exception, so callers must handle the optional
    // file being absent.
    return configFile.exists() ? configFile : null;
  }
  
  public static File getDefaultConfigFile(String clientConfigName)
  {
    String home = System.getenv("LB_WEBSERVER_HOME");

    if (home == null)
    {
      throw new UsageException("LB_WEBSERVER_HOME environment variable is not defined");
    }

    File configDir = new File(home, "config");
    File clientConfigFile = new File(configDir, clientConfigName);

    if (!clientConfigFile.exists())
    {
      throw new UsageException("default configuration file does not exist: "
          + clientConfigFile.getPath());
    }

    return clientConfigFile;
  }
}
