package org.apache.sqoop;

/**
 * Provides vcs revision information for Sqoop.
 */
public class SqoopVersion {

  /** The Sqoop version string. */
  public static final String VERSION="1.4.6-cdh5.9.0";
  public static final String GIT_HASH="";
  public static final String COMPILE_USER="jenkins";
  public static final String COMPILE_DATE="Fri Oct 21 01:05:05 PDT 2016";

  /**
   * @return A string describing the Sqoop build version.
   */
  @Override
  public String toString() {
    // Uses only this class's constants, even on a subclass instance, since static fields don't
    // override. Output is three lines, each ending in a newline.
    StringBuilder sb = new StringBuilder();
    sb.append("Sqoop " + VERSION);
    sb.append('\n');
    sb.append("git commit id ");
    sb.append(GIT_HASH);
    sb.append('\n');
    sb.append("Compiled by ");
    sb.append(COMPILE_USER);
    sb.append(" on ");
    sb.append(COMPILE_DATE);
    sb.append('\n');
    return sb.toString();
  }

}
