/*
 * Describes the rows one extractor reads and serializes that choice with write and readFields. A
 * partition is either unranged, meaning all rows, or a range over the partition column. The last
 * flag decides whether the upper bound is included.
 */
package org.apache.sqoop.core.connector.jdbc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.sqoop.job.etl.Partition;

/**
 * The rows of one map task: all rows, or those whose partition column lies in [lower, upper)
 * ([lower, upper] for the last range).
 */
public class GenericJdbcImportPartition extends Partition {

  private boolean ranged;

  private long lower;

  private long upper;

  private boolean last;

  /**
   * Leaves ranged false, which means all rows. The framework also uses this constructor before
   * readFields fills the fields.
   */
  public GenericJdbcImportPartition() {
  }

  public GenericJdbcImportPartition(long lower, long upper, boolean last) {
    this.ranged = true;
    this.lower = lower;
    this.upper = upper;
    this.last = last;
  }

  public boolean isRanged() {
    return ranged;
  }

  public long getLower() {
    return lower;
  }

  public long getUpper() {
    return upper;
  }

  public boolean isLast() {
    return last;
  }

  /**
   * The field order here must match write exactly.
   */
  @Override
  public void readFields(DataInput in) throws IOException {
    ranged = in.readBoolean();
    lower = in.readLong();
    upper = in.readLong();
    last = in.readBoolean();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeBoolean(ranged);
    out.writeLong(lower);
    out.writeLong(upper);
    out.writeBoolean(last);
  }

  @Override
  public String toString() {
    // Prints, for example, "[0, 3)" for a middle range, "[6, 9]" for the last one and "all rows"
    // when unranged.
    return ranged ? "[" + lower + ", " + upper + (last ? "]" : ")") : "all rows";
  }
}
