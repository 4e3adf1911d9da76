/*
 * Lifecycle states of a submission; isRunning covers PREBOOTING, BOOTING and RUNNING, only FAILED
 * counts as a failure, and UNKNOWN and SUCCEEDED are neither.
 */
package org.apache.sqoop.submission;

/**
 * The state of a submitted job.
 */
public enum SubmissionStatus {
  UNKNOWN, PREBOOTING, BOOTING, RUNNING, SUCCEEDED, FAILED;

  public boolean isFailure() {
    return this == FAILED;
  }

  public boolean isRunning() {
    return this == PREBOOTING || this == BOOTING || this == RUNNING;
  }
}
