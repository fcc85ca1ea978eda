/*
 * Implements the typed and bulk lookups of ConfigMap on top of three methods left to subclasses:
 * contains, getString and getKeys. The *Error getters go through getStringError and turn a missing
 * key or a bad value into a UsageException. getInt, getBool and getList fall back to a default or
 * an empty list instead. getMap and getValuesForKeys copy values into fresh collections on each
 * call.
 */
package com.dalbelix.bloxweb.config;

import com.dalbelix.bloxweb.UsageException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract implementation of most {@link ConfigMap} methods to simplify
 * implementations.
 */
public abstract class AbstractConfigMap implements ConfigMap
{
	public String getStringError(String key)
	{
		if (!contains(key))
		{
			throw new UsageException("missing configuration : " + key);
		}
		return getString(key);
	}
	
	public File getFileError(String key)
	{
		String value = getStringError(key);
		// File.exists resolves a relative value against the process working directory.
		File file = new File(value);
		
		if (!file.exists())
		{
			throw new UsageException("file does not exist: "
			    + file.getAbsolutePath());
		}
		else
		{
			return file;
		}
	}
	
	public File getDirectoryError(String key)
	{
		// Delegates to getFileError, so a missing path reports "file does not exist" before the
		// directory check runs.
		File file = getFileError(key);

		if (!file.isDirectory())
		{
			throw new UsageException("file is not directory: "
			    + file.getAbsolutePath());
		}
		else
		{
			return file;
		}
	}
	
	public URL getURLError(String key)
	{
		String value = getStringError(key);
		
		try
		{
			return new URL(value);
		}
		catch (MalformedURLException e)
		{
			throw new UsageException("value is not a URL: " + value);
		}
	}
	
	public int getIntError(String key)
	{
		String value = getStringError(key);
		// A non-numeric value throws NumberFormatException from Integer.valueOf, not a
		// UsageException; the Integer is unboxed to int.
		return Integer.valueOf(value);
	}

	public int getInt(String key, int defaultValue)
	{
		if (!contains(key))
		{
			return defaultValue;
		}
		else
		{
			// A present but malformed value still throws here; the default is used only when the
			// key is absent.
			return getIntError(key);
		}
	}

	public boolean getBoolError(String key)
	{
		String value = getStringError(key);
		
		if (value.toLowerCase().equals("true"))
			return true;
		else if (value.toLowerCase().equals("false"))
			return false;
		else
		  throw new UsageException
		    ("expected value 'true' or 'false' for property '"+key+"'");
	}
	
	public boolean getBool(String key, boolean defaultValue)
	{
		String value = getString(key);
		
		if (value == null)
			return defaultValue;
		
		value = value.toLowerCase();
		
		// Unlike getBoolError, 1 and 0 are accepted here, and an unrecognised value such as "yes"
		// returns the default instead of throwing.
		if (value.equals("true") || value.equals("1"))
			return true;
		else if (value.equals("false") || value.equals("0"))
			return false;
		else
			return defaultValue;
	}


	public List<String> getList(String key)
	{
		String listString = getString(key);
		
		if (listString == null)
		{
			return Collections.emptyList();
		}
		else
		{
			// SPLITTER splits on commas, trims each item and drops empty ones, so "a, b,,c " gives
			// [a, b, c]; both branches return unmodifiable lists.
			return SPLITTER.splitToList(listString);
		}
	}
	
	public Set<String> getKeys(String prefix)
	{
		return ConfigUtils.getPrefixed(prefix, getKeys());
	}
	
	public Set<String> getValuesForKeys(String prefix)
	{
		Set<String> values = new HashSet<String>();

		for (String key : getKeys(prefix))
		{
			// Values are collected into a set, so several keys sharing one value yield it once.
			values.add(getString(key));
		}

		return values;
	}
	
	public Map<String, String> getMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		
		for (String key : getKeys())
		{
			map.put(key, getString(key));
		}

		return map;
	}
}
