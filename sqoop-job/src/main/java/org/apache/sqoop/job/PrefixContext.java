/*
 * Adapts a Hadoop Configuration to ImmutableContext by putting a fixed prefix in front of every
 * key, so one configuration can hold several separate contexts. Reads go straight to the
 * configuration, so later changes to it are seen. Iteration instead builds a new map of the
 * matching entries with the prefix removed.
 */
package org.apache.sqoop.job;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.ImmutableContext;

/**
 * The settings of the job's live Hadoop configuration below a prefix: key k reads prefix + k.
 */
public class PrefixContext implements ImmutableContext {

  private final Configuration configuration;

  private final String prefix;

  public PrefixContext(Configuration configuration, String prefix) {
    this.configuration = configuration;
    this.prefix = prefix;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public String getString(String key) {
    // With prefix "loader." and key "x", this reads "loader.x"; the result is null when that key
    // is unset.
    return configuration.get(prefix + key);
  }

  @Override
  public String getString(String key, String defaultValue) {
    return configuration.get(prefix + key, defaultValue);
  }

  @Override
  public long getLong(String key, long defaultValue) {
    return configuration.getLong(prefix + key, defaultValue);
  }

  @Override
  public int getInt(String key, int defaultValue) {
    return configuration.getInt(prefix + key, defaultValue);
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    return configuration.getBoolean(prefix + key, defaultValue);
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    // The map is a snapshot, so changes to the configuration after this call don't reach the
    // iterator. LinkedHashMap keeps the configuration's order. For example, with prefix "loader.",
    // the entry "loader.a"=1 becomes "a"=1 and "hive.b" is left out.
    Map<String, String> entries = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> entry : configuration) {
      if (entry.getKey().startsWith(prefix)) {
        entries.put(entry.getKey().substring(prefix.length()), entry.getValue());
      }
    }
    return entries.entrySet().iterator();
  }
}
