/*
 * Holds fixed build-identity constants and formats them as a three-line report via toString, which
 * reads only the static fields, so any instance gives the same text.
 */
package org.apache.sqoop;

/**
 * Stores the Sqoop version information for the build.
 */
public class SqoopVersion {

  public static final String VERSION = "1.4.8.3.2.3.6-301";
  public static final String GIT_HASH = "e640e6bbf1e554c7704c17f02d6cf7c0a97e71d8";
  public static final String COMPILE_USER = "root";
  public static final String COMPILE_DATE = "19-06-2026 09:27:43";

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Every line, including the last, ends with a newline, so the returned string has a trailing
    // newline.
    builder.append("Sqoop ").append(VERSION).append("\n");
    builder.append("git commit id ").append(GIT_HASH).append("\n");
    builder.append("Compiled by ").append(COMPILE_USER).append(" on ").append(COMPILE_DATE).append("\n");
    return builder.toString();
  }

}
