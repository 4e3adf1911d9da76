/*
 * Wraps an ImmutableContext and forwards each typed getter unchanged to it, so partitioner,
 * extractor and loader contexts all read the job settings the same way.
 */
package org.apache.sqoop.job.etl;

import org.apache.sqoop.common.ImmutableContext;

/**
 * The settings that a part of a job (partitioner, extractor, loader) sees.
 */
public class TransferableContext {

  private final ImmutableContext context;

  public TransferableContext(ImmutableContext context) {
    this.context = context;
  }

  public ImmutableContext getContext() {
    return context;
  }

  /**
   * With no default given, what comes back for an absent key depends on the wrapped context.
   */
  public String getString(String key) {
    return context.getString(key);
  }

  public String getString(String key, String defaultValue) {
    return context.getString(key, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    return context.getLong(key, defaultValue);
  }

  public int getInt(String key, int defaultValue) {
    return context.getInt(key, defaultValue);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return context.getBoolean(key, defaultValue);
  }
}
