package org.apache.sqoop.job.etl;

import java.util.List;

/**
 * Splits the input of a job into partitions, one per map task.
 */
public abstract class Partitioner<ConnectionConfiguration, JobConfiguration> {

  public abstract List<Partition> getPartitions(PartitionerContext context,
      ConnectionConfiguration connectionConfiguration, JobConfiguration jobConfiguration);
}
