/*
 * Error codes of the MapReduce submission engine; each code is its constant's name, and each
 * message is the fixed text given with the constant.
 */
package org.apache.sqoop.submission.mapreduce;

import org.apache.sqoop.common.ErrorCode;

/**
 * Errors of the MapReduce submission engine.
 */
public enum MapreduceSubmissionError implements ErrorCode {

  MAPREDUCE_0001("Unknown job or link"),

  MAPREDUCE_0002("Failed to submit the job"),

  MAPREDUCE_0003("The job's storage or source type is not supported"),

  MAPREDUCE_0004("Unknown job status");

  private final String message;

  private MapreduceSubmissionError(String message) {
    this.message = message;
  }

  public String getCode() {
    return name();
  }

  public String getMessage() {
    return message;
  }
}
