/*
 * Receives a job's submission when it is submitted, updated and finished; passed to startJob along
 * with a poll time.
 */
package org.apache.sqoop.client;

import org.apache.sqoop.model.MSubmission;

public interface SubmissionCallback {

  public void submitted(MSubmission submission);

  public void updated(MSubmission submission);

  public void finished(MSubmission submission);
}
