package org.apache.sqoop.model;

/**
 * One run of a job as the server tracks it.
 */
public class MSubmission {

  private long jobId;

  private boolean mapPhaseOnly;

  public MSubmission() {
  }

  public MSubmission(long jobId) {
    this.jobId = jobId;
  }

  public long getJobId() {
    return jobId;
  }

  public boolean isMapPhaseOnly() {
    return mapPhaseOnly;
  }

  public void setMapPhaseOnly(boolean mapPhaseOnly) {
    this.mapPhaseOnly = mapPhaseOnly;
  }
}
