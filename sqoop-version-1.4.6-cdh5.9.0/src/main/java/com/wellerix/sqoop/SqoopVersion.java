package com.wellerix.sqoop;

/**
 * Provides vcs revision information for Sqoop.
 */
public final class SqoopVersion extends org.apache.sqoop.SqoopVersion {

  /** The Sqoop version string. */
  public static final String VERSION="1.4.6-cdh5.9.0";
  /**
   * These fields hide the same-named parent constants rather than overriding them, so both classes
   * must be kept in step.
   */
  public static final String GIT_HASH="";
  public static final String COMPILE_USER="jenkins";
  public static final String COMPILE_DATE="Fri Oct 21 01:05:05 PDT 2016";

}
