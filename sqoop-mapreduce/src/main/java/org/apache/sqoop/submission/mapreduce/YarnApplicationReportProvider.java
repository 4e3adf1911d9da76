/*
 * Exposes a YARN ApplicationReport through the same JobInfoProvider accessors. The report is
 * either passed in or fetched once in the constructor by a short-lived YarnClient. Status comes
 * only from the report's final application status, and progress and the tracking URL come straight
 * from the report. counters() and exception() always return null. A null report gives
 * DEFAULT_STATUS, -1 progress and a null link.
 */
package org.apache.sqoop.submission.mapreduce;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.framework.JobInfoProvider;
import org.apache.sqoop.model.MSubmission;
import org.apache.sqoop.submission.SubmissionStatus;
import org.apache.sqoop.submission.counter.Counters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the helper methods to access the counters, status, and
 * other job related meta data.
 */
public class YarnApplicationReportProvider extends JobInfoProvider<ApplicationReport> {

  private static final Logger LOG = LoggerFactory.getLogger(YarnApplicationReportProvider.class);

  public YarnApplicationReportProvider(long jobID, ApplicationReport jobMeta) {

    super(jobID, jobMeta);
  }

  /**
   * Turns a MapReduce job ID into a YARN application ID by replacing "job" with "application",
   * e.g. "job_1400000000000_0001" becomes "application_1400000000000_0001". With a blank ID or a
   * failed fetch, jobMeta stays null; the error is logged, not thrown. The client is stopped in
   * finally whether or not the fetch succeeded.
   */
  public YarnApplicationReportProvider(Configuration configuration, String mrJobID, long jobID) {
    super(jobID, null);
    YarnClient client = null;
    try {
      if (StringUtils.isNotBlank(mrJobID)) {
        client = YarnClient.createYarnClient();
        client.init(configuration);
        client.start();

        ApplicationReport jobMeta = client.getApplicationReport(
            ConverterUtils.toApplicationId(mrJobID.replace("job", "application")));

        LOG.info("YarnApplicationReportProvider jobMeata: {}, trackingUrl:{}, mrJobID:{}, jobId:{}",
            new Object[]{jobMeta, jobMeta.getTrackingUrl(), mrJobID, jobID});
        // Set only after the report was fetched, so a failure anywhere above leaves the null from
        // super().
        this.jobMeta = jobMeta;
      }
    } catch (Exception e) {
      LOG.warn("Get yarn application report failed.", e);
    } finally {
      if (client != null) {
        client.stop();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public SubmissionStatus status(SubmissionStatus oldStatus) {
    if (null == jobMeta) {
      if (!SubmissionStatus.UNKNOWN.equals(oldStatus)) {
        LOG.warn("Get job status failed, RunningJob is null: {}", jobID);
      }
      LOG.debug("Get job status failed, and return status UNKNOWN");
      return DEFAULT_STATUS;
    }
    try {
      SubmissionStatus submissionStatus = convertYarnApplicationState(jobMeta.getFinalApplicationStatus());
      LOG.debug("Submission status: {}", submissionStatus);
      return submissionStatus;
    } catch (Exception e) {
      LOG.warn("Get job status failed: {}", jobID, e);
      return DEFAULT_STATUS;
    }
  }

  /**
   * UNDEFINED is the final status while an application is still going, so it reads as RUNNING. As
   * a result, this provider never reports PREBOOTING or BOOTING. KILLED folds into FAILED. Any
   * other value throws, and status() turns that into DEFAULT_STATUS.
   */
  private SubmissionStatus convertYarnApplicationState(FinalApplicationStatus status) {
    if (status == FinalApplicationStatus.SUCCEEDED) {
      return SubmissionStatus.SUCCEEDED;
    } else if (status == FinalApplicationStatus.KILLED) {
      return SubmissionStatus.FAILED;
    } else if (status == FinalApplicationStatus.FAILED) {
      return SubmissionStatus.FAILED;
    } else if (status == FinalApplicationStatus.UNDEFINED) {
      return SubmissionStatus.RUNNING;
    } else {
      throw new SqoopException(MapreduceSubmissionError.MAPREDUCE_0004, "Unknown status " + status);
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
      // Returns the report's progress as is, with no split into map and reduce phases.
      return jobMeta.getProgress();
    } catch (Exception e) {
      LOG.warn("Get job progress failed: {}", jobID, e);
      return -1;
    }
  }

  /**
   * {@inheritDoc}
   */
  public Counters counters() {
    // An application report carries no job counters, so this always returns null.
    return null;
  }

  @Override
  public String externalLink() {
    if (null == jobMeta) {
      return null;
    }
    try {
      return jobMeta.getTrackingUrl();
    } catch (Exception e) {
      LOG.warn("Get job counters failed: {}", jobID, e);
      return null;
    }
  }

  public String exception() {
    return null;
  }
}
