/*
 * Gives a ClickHouse load job an output format that writes nothing itself and checks no output
 * specs, paired with a committer that works only at job level. When the job is set up, the target
 * table may be truncated. When it commits or aborts, the committer derives an attempt ID prefix
 * from the job ID, stores it in the configuration as task.attempt.prefix and runs the configured
 * destroyer with a success flag.
 */
package org.apache.sqoop.job.mr;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.log4j.Logger;
import org.apache.sqoop.framework.configuration.ImportJobConfiguration;
import org.apache.sqoop.job.io.Data;

/**
 * An output format for MapReduce job.
 */
public class SqoopClickHouseOutputFormat
        extends NullOutputFormat<Data, NullWritable> {
  public static final Logger LOG =
          Logger.getLogger(SqoopClickHouseOutputFormat.class);

  /**
   * Joined with the job ID minus everything up to its first underscore to form the attempt prefix.
   */
  private static String ATTEMPT = "attempt_";

  /**
   * Set only when setupJob truncates the table, and closed there right after the statement.
   */
  private ClickHouseJdbcExecutor clickHouseJdbcExecutor;

  public void checkOutputSpecs(JobContext context) {
  }

  /**
   * A new committer is returned on each call; it has no fields of its own.
   */
  public OutputCommitter getOutputCommitter(TaskAttemptContext context) {
    return new DestroyerOutputCommitter();
  }

  /**
   * Does no per-task work, and needsTaskCommit is false. The table is emptied once, when the job
   * is set up, and the destroyer runs once, when the job commits or aborts.
   */
  class DestroyerOutputCommitter extends OutputCommitter {
    /**
     * Truncates the table before any reducer inserts, if isClearData is set (a missing setting is
     * false). A failure is only logged.
     */
    public void setupJob(JobContext jobContext) {
      Configuration conf = jobContext.getConfiguration();
      try {
        ImportJobConfiguration jobConfFrameworkPart = (ImportJobConfiguration) ConfigurationUtils.getConfigFrameworkJob(conf);
        if (Boolean.TRUE.equals(jobConfFrameworkPart.output.isClearData)) {
          // Builds "truncate table db.table" from the same two keys the reducer reads.
          String truncateTableSql = "truncate table " + conf.get("loader.job.clickhouse.database.name") + "."
              + conf.get("loader.job.clickhouse.table.name");
          LOG.info("truncate table sql:" + truncateTableSql);
          clickHouseJdbcExecutor = new ClickHouseJdbcExecutor(conf);
          clickHouseJdbcExecutor.executeQuery(truncateTableSql);
          clickHouseJdbcExecutor.close();
        }
      } catch (Exception e) {
        LOG.error("truncateClickHouseTable error:", e);
      }
    }

    @Override
    public void commitJob(JobContext jobContext) throws IOException {
      // The base commit runs first, and the prefix is set in the configuration before the
      // destroyer runs with success true.
      super.commitJob(jobContext);
      Configuration config = jobContext.getConfiguration();
      String attemptIDPrefix = getAttemptIDPrefix(jobContext);
      config.set("task.attempt.prefix", attemptIDPrefix);
      SqoopDestroyerExecutor.executeDestroyer(true, config,
              "loader.job.etl.destroyer");
    }

    /**
     * Drops everything up to and including the first underscore, so "job_12_0004" becomes
     * "12_0004".
     */
    private String getMRJobID(JobContext context) {
      String mapReduceJobID = context.getJobID().toString();
      mapReduceJobID = mapReduceJobID.substring(mapReduceJobID.indexOf("_") + 1);
      LOG.info("mapReduceJobID:" + mapReduceJobID);
      return mapReduceJobID;
    }

    @Override
    public void abortJob(JobContext jobContext, JobStatus.State state) throws IOException {
      super.abortJob(jobContext, state);
      Configuration config = jobContext.getConfiguration();
      String attemptIDPrefix = getAttemptIDPrefix(jobContext);
      config.set("task.attempt.prefix", attemptIDPrefix);
      // Unlike commitJob, this passes false as the success flag.
      SqoopDestroyerExecutor.executeDestroyer(false, config,
              "loader.job.etl.destroyer");
    }

    public void setupTask(TaskAttemptContext taskContext) {
    }

    public void commitTask(TaskAttemptContext taskContext) {
    }

    public void abortTask(TaskAttemptContext taskContext) {
    }

    /**
     * With false, the framework never calls commitTask, so no task output is promoted.
     */
    public boolean needsTaskCommit(TaskAttemptContext taskContext) {
      return false;
    }

    private String getAttemptIDPrefix(JobContext context) {
      String mapReduceJobID = context.getJobID().toString();
      mapReduceJobID = mapReduceJobID.substring(mapReduceJobID.indexOf("_") + 1);
      // For job ID "job_12_0004" this gives "attempt_12_0004", the start of every task attempt ID
      // in that job.
      String attemptIDPrefix = ATTEMPT + mapReduceJobID;
      LOG.info("attemptIDPrefix:" + attemptIDPrefix);
      return attemptIDPrefix;
    }
  }

}
