/*
 * Adds a bulk-load step to HFileOutputFormat2's job commit. getOutputCommitter builds one
 * BulkLoadCommitter per format instance, the first time it is called. That committer's commitJob
 * first lets FileOutputCommitter finish the job output. It then opens one HBase connection and
 * bulk loads the output path into each configured table in turn, with retries.
 */
package org.apache.sqoop.job.mr.hbase;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.etl.DoWithRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HBase's HFile output format for the bulk load: the reducer's KeyValues become HFiles under the
 * job's output path (one folder per family), and when the job commits they are loaded into the
 * tables of loader.job.hbase.table.name (';'-list). A family belongs to one table only, so each
 * table takes its own family folders and leaves the others.
 */
public class SqoopHBaseOutputFormat extends HFileOutputFormat2 {

  private static final Logger LOG = LoggerFactory.getLogger(SqoopHBaseOutputFormat.class);

  /**
   * The try count and the sleep between tries are both handed to DoWithRetry.bulkLoadWithRetries.
   */
  private static final int BULK_LOAD_RETRIES = 3;

  private static final int BULK_LOAD_RETRY_SLEEP_MS = 1000;

  private BulkLoadCommitter committer;

  /**
   * Synchronized so that concurrent callers share one committer. It keeps the output path of the
   * first context, and later contexts are ignored.
   */
  @Override
  public synchronized OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException {
    if (committer == null) {
      committer = new BulkLoadCommitter(getOutputPath(context), context);
    }
    return committer;
  }

  static class BulkLoadCommitter extends FileOutputCommitter {

    BulkLoadCommitter(Path outputPath, TaskAttemptContext context) throws IOException {
      super(outputPath, context);
    }

    @Override
    public void commitJob(JobContext context) throws IOException {
      // The parent commit runs first, so task outputs are already in the output path before
      // loading starts.
      super.commitJob(context);
      Configuration conf = context.getConfiguration();
      // The flag is set on conf before any LoadIncrementalHFiles is built from it, so every
      // per-table loader skips folders whose family is not in that table.
      conf.setBoolean(LoadIncrementalHFiles.IGNORE_UNMATCHED_CF_CONF_KEY, true);
      try (Connection connection = ConnectionFactory.createConnection(conf); Admin admin = connection.getAdmin()) {
        // StringUtils.split drops empty tokens, so "t1;;t2" gives two tables. A missing key gives
        // null, and the loop then throws NullPointerException, which ends up as
        // COMMIT_JOB_FAILURE.
        for (String tableName : StringUtils.split(conf.get("loader.job.hbase.table.name"), ";")) {
          LOG.info("Bulk loading {} into {}", getOutputPath(), tableName);
          try (HTable table = (HTable) connection.getTable(TableName.valueOf(tableName));
              RegionLocator locator = connection.getRegionLocator(TableName.valueOf(tableName))) {
            // Each table gets a new LoadIncrementalHFiles over the same output path, and its table
            // and region locator are closed after its load.
            DoWithRetry.bulkLoadWithRetries(new LoadIncrementalHFiles(conf), getOutputPath(), admin, table, locator,
                BULK_LOAD_RETRIES, BULK_LOAD_RETRY_SLEEP_MS);
          }
        }
      } catch (Exception e) {
        // Any failure here comes after super.commitJob, so the file output is already committed
        // when this is thrown.
        throw new SqoopException(MapreduceExecutionError.COMMIT_JOB_FAILURE, e);
      }
    }
  }
}
