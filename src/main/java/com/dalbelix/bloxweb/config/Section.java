package com.dalbelix.bloxweb.config;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a section of configuration parameters.
 */
public final class Section 
extends AbstractConfigMap 
{
 
  final Config _parent;
  final ImmutableMap<String, String> _configs;
  final String _sectionName;
  
  /**
   * Section constructor. 
   */
  protected Section(String sectionName, Config parent, Map<String, String> configs) {
    _sectionName = sectionName;
    _parent = parent;
    // The map is copied, so later changes to the caller's map do not show up in this section.
    _configs = ImmutableMap.copyOf(configs);
  }

  /**
   * constructs an empty section
   */
  protected Section(String sectionName, Config parent) {
    _sectionName = sectionName;
    _parent = parent;
    _configs = ImmutableMap.<String, String>builder().build();
  }
  
  public String getSectionName() {
    return _sectionName;
  }
  
  /**
   * Gets the post fix name of a given section.
   */
  public String getSectionPostfixName(char sectionSeperator) {
    // If the separator is absent, indexOf gives -1, so the whole name is returned. With ':', "a:b"
    // gives "b".
    return _sectionName.substring(_sectionName.indexOf(sectionSeperator) + 1);
  }
  
  public Config getParent(){
    return _parent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAttrPath(String attrName){
    return _sectionName + "." + attrName;
  }
  @Override
  public String getString(String key) {
    return getString(key, null); 
  }
  
  @Override
  public String getString(String key, String defaultValue) {
    // Lookup order is this section, then the parent section if it has the key, then the parent
    // config. The "global" section skips the parent-section step.
    if (_configs.containsKey(key)) 
      return _configs.get(key);
    else if("global".equals(_sectionName) || !parentSectionContains(key))
      return _parent.getString(key, defaultValue);
    else
      return _parent.getParentSection(_sectionName).getString(key, defaultValue);

  }
  
  @Override
  public boolean contains(String key) {
    return _configs.containsKey(key) 
        || parentSectionContains(key) 
        || _parent.contains(key);
  }
  
  @Override
  public final boolean isSome(String key){
    // True only when the key resolves to a non-blank value. A whitespace-only value counts as
    // absent.
    return contains(key) && !getString(key).trim().isEmpty();
  }
  
  /**
   * Returns true if the parent section of this section exists and contains the key.
   */
  public boolean parentSectionContains(String key) {
    Section parent = _parent.getParentSection(_sectionName);
    return parent != null && parent.contains(key);
  }
  
  /**
   * Returns the keys of this section and of its parent sections.
   */
  @Override
  public Set<String> getKeys() {
    // The key set is copied into a mutable set because getAllKeys adds to the returned set.
    Set<String> allKeys = new HashSet<String>(_configs.keySet());
    if(_parent.getParentSection(_sectionName) != null)
      allKeys.addAll(_parent.getParentSection(_sectionName).getKeys());
    return allKeys;
  }
  
  /** 
   * Returns all keys including Keys in Parent configuration. 
   */
  public Set<String> getAllKeys() {
    Set<String> keys = getKeys();
    keys.addAll(_parent.getKeys());
    return keys;
  }
  
  /**
   * Gets a Map of all the Key value pairs. This includes:
   * <ul>
   *   <li>Section specific key/values</li>
   *   <li>Key/values of parent sections</li>
   *   <li>Key/values of parent config objects</li>
   * </ul>
   * In case of key collisions only the most specific value is returned.
   */
  public Map<String, String> getAllMap() {
    Map<String, String> map = new HashMap<String, String>();
    for (String key : getAllKeys()) {
      // getString picks the most specific value, so section values override parent ones.
      map.put(key, getString(key));
    }
    return map;
  }
  
  @Override
  public int hashCode() {
    // Hashing uses the resolved map, so inherited values count and the map is rebuilt on every
    // call.
    return Objects.hashCode(_sectionName, getAllMap());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Section other = (Section) obj;
    // Sections compare by name and effective values, not by their own entries alone.
    return Objects.equal(_sectionName, other._sectionName)
        && Objects.equal(getAllMap(), other.getAllMap());
  }
  
  @Override
  public String toString() {
    return ConfigUtils.getSectionString(this);
  }
  
}
