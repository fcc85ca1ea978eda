package com.dalbelix.common.config;

import java.util.Map;
import java.util.Optional;

/**
 * The settings read from a config file. Keys of a [section] are "section.key", for example
 * "server.port"; keys before the first section are plain, for example "log_level".
 */
public final class Configuration
{
  private final Map<String, String> _settings;

  Configuration(Map<String, String> settings)
  {
    _settings = settings;
  }

  public boolean contains(String key)
  {
    return _settings.containsKey(key);
  }

  public Optional<String> getString(String key)
  {
    return Optional.ofNullable(_settings.get(key));
  }
}
