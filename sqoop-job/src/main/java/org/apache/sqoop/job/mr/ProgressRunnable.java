/*
 * Each run logs at debug level and calls progress() once on the task context, which tells Hadoop
 * the task is still alive. Keeping a long task alive therefore needs run to be called repeatedly.
 */
package org.apache.sqoop.job.mr;

import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.log4j.Logger;

/**
 * Tells the framework that a long-running task is alive.
 */
public class ProgressRunnable implements Runnable {

  public static final Logger LOG = Logger.getLogger(ProgressRunnable.class);

  private final TaskInputOutputContext<?, ?, ?, ?> context;

  public ProgressRunnable(TaskInputOutputContext<?, ?, ?, ?> context) {
    this.context = context;
  }

  @Override
  public void run() {
    LOG.debug("Auto-progress thread reporting progress");
    context.progress();
  }
}
