/*
 * Wraps a Hadoop RunningJob handle and turns its state, progress, counters, tracking URL and
 * failure text into Sqoop's types for the JobInfoProvider accessors. The handle and job ID come
 * from the superclass. Each accessor first checks for a null handle and returns a fallback:
 * DEFAULT_STATUS, -1 or null. Any exception thrown by the handle is logged and gives the same
 * fallback. status() also deletes a leftover partitions directory under hbase.fs.tmp.dir when the
 * converted status is a failure.
 */
package org.apache.sqoop.submission.mapreduce;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.framework.JobInfoProvider;
import org.apache.sqoop.model.MSubmission;
import org.apache.sqoop.submission.SubmissionStatus;
import org.apache.sqoop.submission.counter.Counter;
import org.apache.sqoop.submission.counter.CounterGroup;
import org.apache.sqoop.submission.counter.Counters;
import org.apache.sqoop.utils.HDFSTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the helper methods to access the counters, status, and
 * other job related meta data.
 */
public class MapreduceJobProvider extends JobInfoProvider<RunningJob> {

  private static final Logger LOG = LoggerFactory.getLogger(MapreduceJobProvider.class);

  /**
   * Package-private, so only code in this package builds the provider around a job handle.
   */
  MapreduceJobProvider(long jobID, RunningJob jobMeta) {
    super(jobID, jobMeta);
  }

  /**
   * Copies each Hadoop counter group, and each counter in it, by name and value into new Sqoop
   * objects. A null input gives an empty Counters rather than null.
   */
  private Counters convertMapreduceCounters(
      org.apache.hadoop.mapred.Counters hadoopCounters) {
    Counters sqoopCounters = new Counters();
    if (hadoopCounters == null) {
      return sqoopCounters;
    }

    for (org.apache.hadoop.mapred.Counters.Group hadoopGroup : hadoopCounters) {
      CounterGroup sqoopGroup = new CounterGroup(hadoopGroup.getName());
      for (org.apache.hadoop.mapred.Counters.Counter hadoopCounter : hadoopGroup) {
        Counter sqoopCounter = new Counter(hadoopCounter.getName(), hadoopCounter.getValue());
        sqoopGroup.addCounter(sqoopCounter);
      }
      sqoopCounters.addCounterGroup(sqoopGroup);
    }

    return sqoopCounters;
  }

  /**
   * A PREP job is PREBOOTING while its ID string is blank and BOOTING once it has one. KILLED
   * folds into FAILED. Any other code throws MAPREDUCE_0004, which status() catches and turns into
   * DEFAULT_STATUS.
   */
  protected SubmissionStatus convertMapreduceState(int status) {
    if (status == JobStatus.PREP) {
      if (StringUtils.isBlank(jobMeta.getID().toString())) {
        return SubmissionStatus.PREBOOTING;
      }
      return SubmissionStatus.BOOTING;
    } else if (status == JobStatus.RUNNING) {
      return SubmissionStatus.RUNNING;
    } else if (status == JobStatus.FAILED) {
      return SubmissionStatus.FAILED;
    } else if (status == JobStatus.KILLED) {
      return SubmissionStatus.FAILED;
    } else if (status == JobStatus.SUCCEEDED) {
      return SubmissionStatus.SUCCEEDED;
    } else {
      throw new SqoopException(MapreduceSubmissionError.MAPREDUCE_0004, "Unknown status " + status);
    }
  }

  /**
   * {@inheritDoc}
   */
  public SubmissionStatus status(SubmissionStatus oldStatus) {
    if (null == jobMeta) {
      // Warns only when the last known status was not already UNKNOWN, so repeated polls of a lost
      // job log the warning once.
      if (!SubmissionStatus.UNKNOWN.equals(oldStatus)) {
        LOG.warn("Get job status failed, RunningJob is null: {}", jobID);
      }
      LOG.debug("Get job status failed, and return status UNKNOWN");
      return DEFAULT_STATUS;
    }
    try {
      int status = jobMeta.getJobState();
      SubmissionStatus submissionStatus = convertMapreduceState(status);
      LOG.debug("Submission status: {}", submissionStatus);
      // A failed job leaves its partitions directory behind; remove it. A cleanup that fails is
      // logged and the job still reads FAILED.
      if (submissionStatus.isFailure()) {
        try {
          Configuration configuration = jobMeta.getConfiguration();
          // The directory is named after the job: colons become dashes and spaces are dropped. For
          // example, tmp dir "/tmp/hbase" and job name "Sqoop job: 7" give
          // "/tmp/hbase/Sqoopjob-7".
          Path partitionsPath = new Path(
              configuration.get("hbase.fs.tmp.dir") +
                  "/" + jobMeta.getJobName().replace(":", "-").replace(" ", "")
          );
          HDFSTools hdfsToolClient = new HDFSTools(configuration);
          if (hdfsToolClient.fileExist(partitionsPath)) {
            FileSystem fs = partitionsPath.getFileSystem(configuration);
            // Recursive delete, because the directory may hold files.
            fs.delete(partitionsPath, true);
          }
        } catch (Exception e) {
          LOG.warn("Removing the partitions directory of failed job {} failed", jobID, e);
        }
      }
      return submissionStatus;
    } catch (Exception e) {
      LOG.warn("Get job status failed: {}", jobID, e);
      return DEFAULT_STATUS;
    }
  }

  /**
   * {@inheritDoc}
   */
  public double progress(MSubmission summary) {
    if (null == jobMeta) {
      return -1;
    }
    try {
      if (summary.isMapPhaseOnly()) {
        return jobMeta.mapProgress();
      }
      // Averages the map and reduce phases with equal weight. For example, map 1.0 and reduce 0.5
      // give 0.75. A return of -1 means progress is unknown.
      return (jobMeta.mapProgress() + jobMeta.reduceProgress()) / 2;
    } catch (Exception e) {
      LOG.warn("Get job progress failed: {}", jobID, e);
      return -1;
    }
  }

  /**
   * {@inheritDoc}
   */
  public Counters counters() {
    if (null == jobMeta) {
      return null;
    }
    try {
      // A null result from getCounters becomes an empty Counters, not null.
      return convertMapreduceCounters(jobMeta.getCounters());
    } catch (Exception e) {
      LOG.warn("Get job counters failed: {}", jobID, e);
      return null;
    }
  }

  @Override
  public String externalLink() {
    if (null == jobMeta) {
      return null;
    }
    try {
      return jobMeta.getTrackingURL();
    } catch (Exception e) {
      LOG.warn("Get job counters failed: {}", jobID, e);
      return null;
    }
  }

  /**
   * Returns Hadoop's failure text for the job, logging it at info level first; null when there is
   * no handle or the call throws.
   */
  public String exception() {
    if (null == jobMeta) {
      return null;
    }
    try {
      String exception = jobMeta.getFailureInfo();
      LOG.info("Job[{}] failureInfo: {}", jobID, exception);
      return jobMeta.getFailureInfo();
    } catch (Exception e) {
      LOG.warn("Get job counters failed: {}", jobID, e);
      return null;
    }
  }
}
