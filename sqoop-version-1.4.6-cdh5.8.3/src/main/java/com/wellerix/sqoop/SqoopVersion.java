/*
 * Static fields here hide the parent's same-named constants rather than override them, so the
 * inherited toString still reads the parent's values.
 */
package com.wellerix.sqoop;

/**
 * Provides vendor information.
 *
 */
public final class SqoopVersion extends org.apache.sqoop.SqoopVersion{
  public static final String VERSION = "1.4.6-cdh5.8.3";
  public static final String GIT_HASH = "";
  public static final String COMPILE_USER = "jenkins";
  public static final String COMPILE_DATE = "Wed Oct 12 20:16:39 PDT 2016";
}
