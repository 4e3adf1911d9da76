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
import org.apache.sqoop.job.io.Data;

/**
 * An output format for MapReduce job.
 */
public class SqoopClickHouseOutputFormat
        extends NullOutputFormat<Data, NullWritable> {
  public static final Logger LOG =
          Logger.getLogger(SqoopClickHouseOutputFormat.class);

  private static String ATTEMPT = "attempt_";

  private ClickHouseJdbcExecutor clickHouseJdbcExecutor;

  /**
   * No output checks are done, since nothing is written to the file system.
   */
  public void checkOutputSpecs(JobContext context) {
  }

  public OutputCommitter getOutputCommitter(TaskAttemptContext context) {
    return new DestroyerOutputCommitter();
  }

  /**
   * Does no per-task work, and needsTaskCommit is false. The destroyer runs once, when the job
   * commits or aborts.
   */
  class DestroyerOutputCommitter extends OutputCommitter {
    public void setupJob(JobContext jobContext) {
    }

    @Override
    public void commitJob(JobContext jobContext) throws IOException {
      // Commit runs the destroyer with true, and abort runs it with false. Both first publish the
      // attempt prefix.
      super.commitJob(jobContext);
      Configuration config = jobContext.getConfiguration();
      String attemptIDPrefix = getAttemptIDPrefix(jobContext);
      // Stored in the job configuration so the destroyer can match the task attempt ids of this
      // job.
      config.set("task.attempt.prefix", attemptIDPrefix);
      SqoopDestroyerExecutor.executeDestroyer(true, config,
              "loader.job.etl.destroyer");
    }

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
      SqoopDestroyerExecutor.executeDestroyer(false, config,
              "loader.job.etl.destroyer");
    }

    public void setupTask(TaskAttemptContext taskContext) {
    }

    public void commitTask(TaskAttemptContext taskContext) {
    }

    public void abortTask(TaskAttemptContext taskContext) {
    }

    public boolean needsTaskCommit(TaskAttemptContext taskContext) {
      return false;
    }

    /**
     * Drops the text up to the first underscore and prepends "attempt_". For example,
     * "job_123_0042" becomes "attempt_123_0042", the leading part of this job's attempt ids.
     */
    private String getAttemptIDPrefix(JobContext context) {
      String mapReduceJobID = context.getJobID().toString();
      mapReduceJobID = mapReduceJobID.substring(mapReduceJobID.indexOf("_") + 1);
      String attemptIDPrefix = ATTEMPT + mapReduceJobID;
      LOG.info("attemptIDPrefix:" + attemptIDPrefix);
      return attemptIDPrefix;
    }
  }

}
