/*
 * Turns a job's partitions into map tasks. getSplits instantiates the partitioner class named in
 * the configuration and asks it for partitions, using connection and job configuration chosen by
 * job type. It wraps each partition in its own SqoopSplit. Each task then gets a
 * SqoopRecordReader, which hands back that split as the task's only key, with a NullWritable
 * value. So the number of partitions the partitioner returns fixes the number of map tasks.
 */
package org.apache.sqoop.job.mr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.ExtractorType;
import org.apache.sqoop.job.etl.Partition;
import org.apache.sqoop.job.etl.Partitioner;
import org.apache.sqoop.job.etl.PartitionerContext;
import org.apache.sqoop.utils.ClassUtils;

/**
 * Gives one split per partition of the job's partitioner; each map task reads its split as its
 * only key.
 */
public class SqoopInputFormat extends InputFormat<SqoopSplit, NullWritable> {

  /**
   * Class name of the partitioner; getSplits reads it with no default value.
   */
  public static final String PARTITIONER = "loader.job.etl.partitioner";
  /**
   * If neither this key nor EXTRACTOR_VALUE is set, the partitioner context gets ExtractorType.NUM
   * with value 1.
   */
  public static final String EXTRACTOR_TYPE = "loader.job.extractor.type";
  public static final String EXTRACTOR_VALUE = "loader.job.extractor.value";

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
    Configuration conf = context.getConfiguration();
    Partitioner partitioner = (Partitioner) ClassUtils.instantiate(conf.get(PARTITIONER));
    // The partitioner sees configuration only through a PrefixContext over the
    // "loader.job.connector.context." prefix.
    PartitionerContext partitionerContext = new PartitionerContext(
        new PrefixContext(conf, "loader.job.connector.context."),
        new ExtractorType(conf.get(EXTRACTOR_TYPE, ExtractorType.NUM), conf.getLong(EXTRACTOR_VALUE, 1L)));
    Object connectionConfiguration;
    Object jobConfiguration;
    // For IMPORT the connector's connection and job configuration go to the partitioner; every
    // other job type takes the else branch and gets the framework's.
    if (ConfigurationUtils.getJobType(conf) == org.apache.sqoop.model.MJob.Type.IMPORT) {
      connectionConfiguration = ConfigurationUtils.getConfigConnectorConnection(conf);
      jobConfiguration = ConfigurationUtils.getConfigConnectorJob(conf);
    } else {
      connectionConfiguration = ConfigurationUtils.getConfigFrameworkConnection(conf);
      jobConfiguration = ConfigurationUtils.getConfigFrameworkJob(conf);
    }
    List<Partition> partitions = partitioner.getPartitions(partitionerContext, connectionConfiguration, jobConfiguration);
    List<InputSplit> splits = new ArrayList<InputSplit>();
    // An empty partition list gives an empty split list, so the job runs no map tasks.
    for (Partition partition : partitions) {
      SqoopSplit split = new SqoopSplit();
      split.setPartition(partition);
      splits.add(split);
    }
    return splits;
  }

  @Override
  public RecordReader<SqoopSplit, NullWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {
    // The reader ignores these arguments; it gets its split when the framework calls initialize.
    return new SqoopRecordReader();
  }

  /** Gives the split itself as the one key of the task. */
  public static class SqoopRecordReader extends RecordReader<SqoopSplit, NullWritable> {

    /**
     * Starts false and is set once with no reset, so a reader yields exactly one record.
     */
    private boolean delivered;

    private SqoopSplit split;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) {
      this.split = (SqoopSplit) split;
    }

    @Override
    public boolean nextKeyValue() {
      // The first call returns true and every later call returns false, so a standard map loop
      // runs once per task.
      if (delivered) {
        return false;
      }
      delivered = true;
      return true;
    }

    @Override
    public SqoopSplit getCurrentKey() {
      return split;
    }

    @Override
    public NullWritable getCurrentValue() {
      return NullWritable.get();
    }

    @Override
    public float getProgress() {
      // With one record, progress jumps straight from 0 to 1.
      return delivered ? 1.0f : 0.0f;
    }

    @Override
    public void close() {
    }
  }
}
