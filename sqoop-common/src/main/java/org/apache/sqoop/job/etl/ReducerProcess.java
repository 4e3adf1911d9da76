/*
 * Abstract contract for a reduce-style step that gets a loader context and two configuration
 * objects, then rows grouped under Text keys, and reports a row count.
 */
package org.apache.sqoop.job.etl;

import org.apache.hadoop.io.Text;
import org.apache.sqoop.etl.io.StringArrayWritable;

/**
 * LinkConfiguration and ToJobConfiguration are type variables here, not concrete classes.
 */
public abstract class ReducerProcess<LinkConfiguration, ToJobConfiguration> {

  public abstract void initialize(LoaderContext context, LinkConfiguration linkConfiguration, ToJobConfiguration toJobConfiguration);

  /**
   * Each call gets one key with its rows.
   */
  public abstract void process(Text key, Iterable<StringArrayWritable> row);

  public abstract void close();

  public abstract long getRowsWritten();
}
