/*
 * Key lookup of string settings, with long, int and boolean forms that take a default; MapContext
 * backs it with a map.
 */
package org.apache.sqoop.common;

import java.util.Map;

/**
 * Read-only string settings; iterating yields every entry.
 */
public interface ImmutableContext extends Iterable<Map.Entry<String, String>> {

  String getString(String key);

  String getString(String key, String defaultValue);

  long getLong(String key, long defaultValue);

  int getInt(String key, int defaultValue);

  boolean getBoolean(String key, boolean defaultValue);
}
