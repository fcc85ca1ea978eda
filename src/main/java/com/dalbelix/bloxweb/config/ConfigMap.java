package com.dalbelix.bloxweb.config;

import com.google.common.base.Splitter;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigMap
{
  /**
   * Example: " a, ,b ,," splits into [a, b]. Trimming runs before empty strings are dropped, so
   * whitespace-only items also disappear.
   */
  static final Splitter SPLITTER =
      Splitter.on(",").omitEmptyStrings().trimResults();
  
  /**
   * Returns null for a missing key; getBool and getList in AbstractConfigMap treat null as absent.
   */
  String getString(String key);
  
  /**
   * The default applies only when the key is absent, not when its value is blank.
   */
  String getString(String key, String defaultValue);
  
  /**
   * Returns the string configuration value associated with key. If no value is
   * found a {@link com.dalbelix.bloxweb.UsageException} is thrown.
   */
  String getStringError(String key);

  /**
   * Returns the path with the value associated with key. If no value is found
   * or if the path does not exist a
   * {@link com.dalbelix.bloxweb.UsageException} is thrown.
   */
  File getFileError(String key);

  /**
   * Same as {@link com.dalbelix.bloxweb.config.ConfigMap#getFileError(String)}
   * except this method will only return it is points to a directory.
   */
  File getDirectoryError(String key);

  /**
   * Returns the URL with the value associated with key. If no value is found
   * or if the value is not a valid URL then a
   * {@link com.dalbelix.bloxweb.UsageException} is thrown.
   */
  URL getURLError(String key);

  /**
   * Returns the integer with the value associated with key. If the value is
   * missing or not a valid integer an exception is thrown.
   */
  int getIntError(String key);
  
  /**
   * Returns the integer value associated with key. If no value is found then
   * it returns the specified defaultValue.
   */
  int getInt(String key, int defaultValue);

  /**
   * Returns the boolean (that is either "true" or "false") associated with
   * key. If the value is not found or if the string value is not an either
   * "true" or "false" (ignoring case) then it throws an exception. 
   */
  boolean getBoolError(String key);

  /**
   * Returns the boolean value associated with key. If the value is not found 
   * or if the value is not valid then it returns the specified defaultValue.
   * Valid boolean values are "true", "false", 1 or 0 (ignoring case).  
   */
  boolean getBool(String key, boolean defaultValue);

  /**
   * Returns the list of comma separated list of string values (with the
   * whitespace trimmed from the strings). If there is no corresponding value,
   * it returns an empty list.
   */
  List<String> getList(String key);

  boolean contains(String key);

  /**
   * In Config this is true only when the key exists and its value is not blank.
   */
  boolean isSome(String key);

  Set<String> getKeys();

  /**
   * Plain case-sensitive startsWith on key names; an empty prefix matches every key.
   */
  Set<String> getKeys(String prefix);

  /**
   * Returns all the configuration values with keys that start with the specified
   * prefix.
   */
  Set<String> getValuesForKeys(String prefix);

  Map<String, String> getMap();

  /**
   * Returns the name of the file and the sections/options within that file that
   * the given config key is defined by.
   */
  String getAttrPath(String key);
}
