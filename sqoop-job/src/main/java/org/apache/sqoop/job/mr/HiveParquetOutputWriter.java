package org.apache.sqoop.job.mr;

import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Writes the rows of a table without partitions into one Parquet file per task:
 * &lt;tmp&gt;/&lt;MR job id&gt;/&lt;part&gt; (the row's partition fields are empty).
 */
public class HiveParquetOutputWriter extends HiveParquetPartitionOutputWriter {

  public HiveParquetOutputWriter(String outputTempPath, TaskAttemptContext hiveOutputContext) {
    super(outputTempPath, hiveOutputContext);
  }
}
