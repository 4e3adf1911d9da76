package org.apache.sqoop.job.mr;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.sqoop.job.etl.Partition;
import org.apache.sqoop.utils.ClassUtils;

/**
 * The split of one map task: a partition of the job's partitioner, written as its class name and
 * its own fields.
 */
public class SqoopSplit extends InputSplit implements Writable {

  private Partition partition;

  public void setPartition(Partition partition) {
    this.partition = partition;
  }

  public Partition getPartition() {
    return partition;
  }

  @Override
  public long getLength() {
    return 0;
  }

  @Override
  public String[] getLocations() {
    return new String[] {};
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(partition.getClass().getName());
    partition.write(out);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    partition = (Partition) ClassUtils.instantiate(in.readUTF());
    partition.readFields(in);
  }
}
