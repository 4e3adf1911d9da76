package org.apache.sqoop.framework;

import org.apache.sqoop.model.MSubmission;
import org.apache.sqoop.submission.SubmissionStatus;
import org.apache.sqoop.submission.counter.Counters;

/**
 * What a submitted job tells about itself: status, progress, counters, a link to follow it and
 * the reason it failed.
 */
public abstract class JobInfoProvider<T> {

  protected static final SubmissionStatus DEFAULT_STATUS = SubmissionStatus.UNKNOWN;

  protected long jobID;

  protected T jobMeta;

  public JobInfoProvider(long jobID, T jobMeta) {
    this.jobID = jobID;
    this.jobMeta = jobMeta;
  }

  public abstract SubmissionStatus status(SubmissionStatus oldStatus);

  /** From 0 to 1; -1 when unknown. */
  public abstract double progress(MSubmission submission);

  public abstract Counters counters();

  public abstract String externalLink();

  public abstract String exception();
}
