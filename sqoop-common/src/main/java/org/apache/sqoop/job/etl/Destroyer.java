package org.apache.sqoop.job.etl;

import org.apache.sqoop.common.ImmutableContext;

/**
 * Runs once when a job ends, after its output is committed or dropped.
 */
public abstract class Destroyer {

  public abstract void destroy(boolean success, ImmutableContext context);
}
