package org.apache.sqoop.job.etl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The part of the input that one map task reads. It travels inside the task's split, so each
 * subclass needs a public no-arg constructor.
 */
public abstract class Partition {

  public abstract void readFields(DataInput in) throws IOException;

  public abstract void write(DataOutput out) throws IOException;

  public abstract String toString();
}
