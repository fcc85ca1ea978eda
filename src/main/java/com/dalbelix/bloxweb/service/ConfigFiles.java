package com.dalbelix.bloxweb.service;

import com.dalbelix.bloxweb.config.Config;

import java.util.Optional;

/**
 * The layers of lb-web-server.config: the default file shipped with the server, the deployment's
 * file and the file given on the command line, each overriding the one before. A key or section
 * missing from a layer falls back to the layer below.
 */
public class ConfigFiles
{
  private final Config _default;
  private final Optional<Config> _deployment;
  private final Optional<Config> _cli;
  private final Config _main;

  public ConfigFiles(Config defaultConfig, Optional<Config> deploymentConfig,
    Optional<Config> cliConfig)
  {
    _default = defaultConfig;
    _deployment = deploymentConfig;
    _cli = cliConfig;
    _main = layer(_default);
  }

  /** The default, deployment and command-line configs, layered. */
  public Config getMainConfig()
  {
    return _main;
  }

  /**
   * The config of a handler jar: the jar's own lb-web-server.config at the bottom, with the
   * default, deployment and command-line configs over it, so that a deployment can override a
   * handler's settings.
   */
  public Config createHandlerConfig(Config jarConfig)
  {
    return layer(new Config(_default, jarConfig));
  }

  private Config layer(Config base)
  {
    Config result = base;
    if (_deployment.isPresent())
      result = new Config(_deployment.get(), result);
    if (_cli.isPresent())
      result = new Config(_cli.get(), result);
    return result;
  }
}
