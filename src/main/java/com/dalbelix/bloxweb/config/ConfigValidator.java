/*
 * Compares configurations for options declared in more than one of them and turns the results into
 * log output or a failure. checkForConflicts pairs up the configs, and compareForConflicts
 * compares their top-level options and then each shared section. compareConfigMapsForConflicts
 * emits ERROR for differing values and INFO for repeats, and handleMessages then logs each message
 * or throws.
 */
package com.dalbelix.bloxweb.config;

import com.google.common.collect.ImmutableList;
import com.dalbelix.common.logging.Logger;

import java.util.Collection;
import java.util.List;

public class ConfigValidator
{
  public static List<ValidationMessage> validate(Config config)
  {
    ImmutableList.Builder<ValidationMessage> messages = ImmutableList.builder();
    return messages.build();
  }

  public static void handleMessages(
      Collection<ValidationMessage> messages, Logger log)
  {
    for (ValidationMessage message : messages)
    {
      if (message.type.equals(ValidationMessage.MessageType.INFO))
      {
        log.info(message.message);
      }
      if (message.type.equals(ValidationMessage.MessageType.WARN))
      {
        log.warn(message.message);
      }
      if (message.type.equals(ValidationMessage.MessageType.ERROR))
      {
        // Stops at the first ERROR; messages before it have already been logged, and later ones
        // are not processed.
        throw new RuntimeException(message.message);
      }
    }
  }

  public static List<ValidationMessage> checkForConflicts(Config... configs)
  {
    ImmutableList.Builder<ValidationMessage> messages = ImmutableList.builder();

    // Every unordered pair is compared once, e.g. 3 configs give the pairs (0,1), (0,2) and (1,2).
    if (configs.length < 2)
      return messages.build();
    for (int i = 0; i < configs.length; i++)
    {
      for (int j = i + 1; j < configs.length; j++)
      {
        messages.addAll(compareForConflicts(configs[i], configs[j]));
      }
    }

    return messages.build();
  }

  private static List<ValidationMessage> compareForConflicts(
      Config config1, Config config2)
  {
    ImmutableList.Builder<ValidationMessage> messages = ImmutableList.builder();
    // Config.getKeys includes inherited keys, so two configs sharing a parent report every
    // inherited key as declared twice.
    messages.addAll(compareConfigMapsForConflicts(config1, config2));

    for (String section1 : config1.getSectionNames())
    {
      if (config2.hasSection(section1))
      {
        messages.addAll(compareConfigMapsForConflicts(
            config1.getSection(section1), config2.getSection(section1)));
      }
    }

    return messages.build();
  }

  private static List<ValidationMessage> compareConfigMapsForConflicts(
      ConfigMap configMap1, ConfigMap configMap2)
  {
    ImmutableList.Builder<ValidationMessage> messages = ImmutableList.builder();

    for (String key : configMap1.getKeys())
    {
      if (configMap2.contains(key))
      {
        String value1 = configMap1.getString(key);
        String value2 = configMap2.getString(key);

        // The same key with equal values is only informational; differing values are an ERROR,
        // which handleMessages turns into an exception.
        if (!value1.equals(value2))
        {
          String message =
              "Conflicts: " + configMap1.getAttrPath(key)
                  + " has conflicting values: " + value1 + " and " + value2;
          messages.add(new ValidationMessage(message, ValidationMessage.MessageType.ERROR));
        }
        else
        {
          String message =
              "Config option: " + configMap1.getAttrPath(key)
                  + " has been declared twice with the same value.";
          messages.add(new ValidationMessage(message, ValidationMessage.MessageType.INFO));
        }
      }
    }

    return messages.build();
  }
}
