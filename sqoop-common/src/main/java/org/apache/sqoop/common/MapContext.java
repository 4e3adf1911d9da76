/*
 * Serves settings from a map it holds by reference. The numeric and boolean getters trim the text
 * before parsing it, and iteration walks the entries of that same map.
 */
package org.apache.sqoop.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Settings held in a map.
 */
public class MapContext implements ImmutableContext {

  private final Map<String, String> options;

  public MapContext(Map<String, String> options) {
    // A null map becomes an empty one, so lookups return null or the default instead of failing.
    this.options = options == null ? new HashMap<String, String>() : options;
  }

  @Override
  public String getString(String key) {
    return options.get(key);
  }

  @Override
  public String getString(String key, String defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : value;
  }

  @Override
  public long getLong(String key, long defaultValue) {
    String value = getString(key);
    // Text that is not a number, such as "12a", throws NumberFormatException, while " 12 " parses
    // as 12.
    return value == null ? defaultValue : Long.parseLong(value.trim());
  }

  @Override
  public int getInt(String key, int defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key);
    // Only "true", in any case, gives true; any other text that is present, even "yes", gives
    // false rather than the default.
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    return options.entrySet().iterator();
  }
}
