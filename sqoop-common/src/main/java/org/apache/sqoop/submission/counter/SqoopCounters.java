package org.apache.sqoop.submission.counter;

/**
 * The job's own counters of rows.
 */
public enum SqoopCounters {
  ROWS_READ, ROWS_SKIPPED, ROWS_WRITTEN
}
