/*
 * Holds build identification constants and renders them through toString as a three-line text
 * block.
 */
package org.apache.sqoop;

/**
 * Provides vendor information.
 *
 */
public class SqoopVersion {
  public static final String VERSION = "1.4.6-cdh5.8.3";
  public static final String GIT_HASH = "";
  public static final String COMPILE_USER = "jenkins";
  public static final String COMPILE_DATE = "Wed Oct 12 20:16:39 PDT 2016";
  @Override
  public String toString() {
    // Every line, including the last, ends with a newline, so printing the result leaves a
    // trailing line break.
    return
        "Sqoop " + VERSION + "\n" +
        "git commit id " + GIT_HASH + "\n" +
        "Compiled by " + COMPILE_USER + " on " + COMPILE_DATE + "\n";
  }
}
