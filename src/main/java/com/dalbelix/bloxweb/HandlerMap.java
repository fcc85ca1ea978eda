/*
 * Keeps a registry of handler classes by name, filled from configuration. loadMain reads the main
 * config's handler directories, loads every jar there that carries a readable config, then loads
 * handlers declared in the main config itself. Each handler's class and its declaring section are
 * stored under the same name in two maps that load updates together; newInstance builds instances
 * and getConfig returns the section. Classes are resolved through a loader chosen per section: the
 * jar's own loader, a loader for a section's jar key, the loader of an already registered class
 * when decorating, or the default.
 */
package com.dalbelix.bloxweb;

import com.google.common.collect.Lists;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.ConfigUtils;
import com.dalbelix.bloxweb.config.ConfigValidator;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.handler.ServiceHandler;
import com.dalbelix.bloxweb.service.ConfigFiles;
import com.dalbelix.bloxweb.util.FileLocator;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HandlerMap
{
  private static final Logger _logger =
    SystemDLogger.getLogger("HandlerMap");

  /**
   * Handler name, the section name without its "handler:" prefix, mapped to its class.
   */
  private final Map<String, Class<?>> _handlers =
    new HashMap<String, Class<?>>();

  private final Map<String, Section> _configs =
    new HashMap<String, Section>();

  private final ConfigFiles _configFiles;

  public HandlerMap(ConfigFiles configFiles)
  {
    _configFiles = configFiles;
  }

  public ServiceHandler newInstance(String type)
  {
    Class<?> cls = _handlers.get(type);

    if (cls == null)
    {
      throw new UsageException("No such handler: '" + type + "'");
    }

    try
    {
      // Requires an accessible no-argument constructor; the cast always succeeds because load only
      // registers classes implementing Handler, which extends ServiceHandler.
      return (ServiceHandler) cls.newInstance();
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
    catch (InstantiationException e)
    {
      throw new RuntimeException(e);
    }
  }

  public final Set<String> getHandlers()
  {
    // Returns the live key set, which reflects later loads.
    return _handlers.keySet();
  }

  public final Class<?> getHandlerClass(String name)
  {
    return _handlers.get(name);
  }

  public Section getConfig(String name)
  {
    Section config = _configs.get(name);
    if (config == null)
    {
      throw new UsageException("No such handler: '" + name + "'");
    }

    return config;
  }

  public void loadMain()
  {
    Config mainConfig = _configFiles.getMainConfig();
    List<String> handlerdirs = mainConfig.getList("handler_dirs");

    if (mainConfig.contains("handlerdir"))
    {
      _logger.warn("handlerdir is deprecated and will not be supported in a future version. Use handler_dirs instead.");
      // The deprecated single directory is appended after the handler_dirs entries.
      handlerdirs.add(mainConfig.getString("handlerdir"));
    }

    if (!handlerdirs.isEmpty())
    {
      loadAll(handlerdirs);
    }

    // load handlers declared directly in the main configuration file.
    load(mainConfig, LoadingAction.LOAD_MAIN);
  }

  public List<String> load(Config mainConfig, LoadingAction action)
  {
    // The main config serves as both the section list and the section source, with no class
    // loader, so classes resolve through the default loader.
    return load(mainConfig, mainConfig, null, action);
  }

  private List<String> loadAll(List<String> handlerdirs)
  {
    List<String> allLoadedHandlers = new ArrayList<String>();
    assert handlerdirs != null;

    for (String hdir : handlerdirs)
    {
      _logger.debug("looking for handlers in " + hdir);

      // A missing directory is skipped with a warning instead of aborting startup.
      File dir = FileLocator.locate(hdir);
      if (!dir.exists())
      {
        _logger.warn("Ignoring handler directory because it does not exist: " +
                     dir.getAbsolutePath());
        continue;
      }

      Map<File, Config> jarConfigs = new HashMap<File, Config>();
      // Only .jar files are examined; a jar whose config cannot be read is skipped, so one bad jar
      // does not stop the others.
      for (File handlerJar : dir.listFiles())
      {
        if (!handlerJar.getName().endsWith(".jar"))
        {
          continue;
        }

        _logger.debug("examining " + handlerJar.getPath());
        try
        {
          jarConfigs.put(handlerJar, ConfigUtils.getConfigFromJar(
                handlerJar));
        }
        catch (RuntimeException e)
        {
          _logger.warn("Could not load configuration file from jar: " +
              handlerJar.getAbsolutePath() + ". Most likely, this is not " +
              "a proper lb-web extension jar, but it is located at this " +
              "handler directory: " + hdir);
          // Swallow the exception and skip this jar.
        }
      }

      if (jarConfigs.isEmpty())
      {
        _logger.debug("no jar configs");
        continue;
      }

      // HashMap order makes jar loading order unspecified; since shallow loads overwrite, two jars
      // declaring the same handler name leave whichever loaded last.
      for (File jar : jarConfigs.keySet())
      {
        _logger.debug("loading jar " + jar.getPath());
        Config jarConfig = jarConfigs.get(jar);

        allLoadedHandlers.addAll(loadFromJar(jarConfig, jar));
      }
    }

    return allLoadedHandlers;
  }

  public List<String> loadFromJar(File handlerJar)
  {
    // first, load the config.
    Config jarConfig = ConfigUtils.getConfigFromJar(handlerJar);

    return loadFromJar(jarConfig, handlerJar);
  }

  /**
   * Loads the handlers declared in jarConfig with a class loader for
   * the classes in handlerJar.
   */
  public List<String> loadFromJar(Config jarConfig, File handlerJar)
  {
    URLClassLoader jarClassLoader;
    try
    {
      // The parent is this class's loader, so handler classes see the framework's own types such
      // as Handler.
      jarClassLoader = new URLClassLoader(
          new URL[] { handlerJar.toURI().toURL() }, this.getClass().getClassLoader());
    }
    catch (MalformedURLException e)
    {
      throw new UsageException(e.getMessage());
    }

    return loadFromJar(jarConfig, jarClassLoader);
  }

  public List<String> loadFromJar(Config jarConfig, URLClassLoader jarClassLoader)
  {
    // Conflicts within the jar's config are reported through the logger before any of its handlers
    // are loaded.
    Config handlerJarConfig =
      _configFiles.createHandlerConfig(jarConfig);

    // First check for conflicts
    ConfigValidator.handleMessages(
        ConfigValidator.checkForConflicts(new Config[] { handlerJarConfig }), _logger);

    // Section names come from the jar's own config, while sections are read from the derived
    // handler config.
    return load(jarConfig, handlerJarConfig, jarClassLoader, LoadingAction.LOAD_SHALLOW);
  }

  /**
   * LOAD_MAIN scans inherited section names too and skips names already registered; LOAD_SHALLOW
   * scans only declared sections and overwrites; DECORATE reuses an existing handler's class
   * loader and roots its section under that handler's section parent.
   */
  enum LoadingAction
  {
    LOAD_MAIN,
    LOAD_SHALLOW,
    DECORATE
  }

  public List<String> load(Config mainConfig,
      Config handlerConfig, ClassLoader classLoader, LoadingAction action)
  {
    String prefix = "handler:";
    Class<?> handlerClass = null;
    Class<?> iface = Handler.class;
    List<String> loadedHandlerNames = Lists.newArrayList();

    for (String sectionName : action == LoadingAction.LOAD_MAIN ? mainConfig.getSectionNames(prefix)
                                                                : mainConfig.getDeclaredSectionNames(prefix))
    {
      // Declared outside the try so the class-not-found message can name the class.
      String className = "";
      try
      {
        // For example, section "handler:foo" registers a handler named "foo".
        String handlerName = sectionName.substring(prefix.length());

        // Because loadMain loads directories first, a handler from a jar wins over a main-config
        // declaration of the same name.
        if (action == LoadingAction.LOAD_MAIN && _handlers.containsKey(handlerName))
        {
          // handler with this name was already loaded
          continue;
        }

        ClassLoader loader = classLoader;
        Section section;
        // course of action in case of decorator handlers
        if (action == LoadingAction.DECORATE && _handlers.containsKey(handlerName))
        {
          // Overrides the class loader in case of a DECORATE action.
          loader = _handlers.get(handlerName).getClassLoader();
          Config rootedHandlerConfig = new Config(handlerConfig,
              _configs.get(handlerName).getParent());
          section = rootedHandlerConfig.getSection(sectionName);
        }
        else
        {
          section = handlerConfig.getSection(sectionName);
        }
        className = section.getStringError("classname");

        String jarFile = section.getString("jar");
        // A jar key overrides any other loader for this section, including the one chosen for
        // decoration.
        if (jarFile != null)
        {
          File shared = FileLocator.locate(jarFile);
          if (!shared.exists())
          {
            throw new UsageException("jar file does not exist: '" +
                                     shared.getAbsolutePath());
          }
          loader = new URLClassLoader(
              new URL[] { shared.toURI().toURL() },
              this.getClass().getClassLoader());
        }

            // With no loader the class resolves through the loader of this class.
            if (loader != null) {
                handlerClass = Class.forName(className, true, loader);
            } else {
                handlerClass = Class.forName(className);
            }

            if (!iface.isAssignableFrom(handlerClass)) {
                throw new UsageException("class '" + className + "' does not implement Handler");
            }

            // Both maps are updated only after every check passes; an exception aborts the loop,
            // while sections registered earlier in it stay registered.
            _handlers.put(handlerName, handlerClass);
            _configs.put(handlerName, section);
            loadedHandlerNames.add(handlerName);
        } catch (MalformedURLException e) {
            throw new UsageException(e.getMessage());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new UsageException("Handler class '" + className + "' could not be loaded.");
        }
    }

        return loadedHandlerNames;
  }
}
