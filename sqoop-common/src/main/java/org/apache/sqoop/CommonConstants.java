package org.apache.sqoop;

/**
 * Constants shared by the parts of a job.
 */
public class CommonConstants {

  /** The line value that stands for an empty source file. */
  public static final String EMPTY_FILE_TAG = "_SQOOP_EMPTY_FILE_TAG_";

  private CommonConstants() {
  }
}
