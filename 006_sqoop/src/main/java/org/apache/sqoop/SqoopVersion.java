package org.apache.sqoop;

/**
 * Sqoop version information.
 */
public class SqoopVersion {
  /**
   * Compile-time constants are inlined into classes that read them, so changing them requires
   * recompiling those callers.
   */
  public static final String VERSION = "1.4.7";
  public static final String GIT_HASH = "2bfc95569d9993d795ded4878847f3f3db76e77c";
  public static final String COMPILE_USER = "";
  public static final String COMPILE_DATE = "Thu Sep  7 08:52:09 UTC 2023";
  /**
   * Produces three lines, each ending with a newline.
   */
  @Override
  public String toString() {
    StringBuilder  sb  = new StringBuilder();
    sb.append("Sqoop " + VERSION + "\n");
    sb.append("git commit id " + GIT_HASH + "\n");
    sb.append("Compiled by " + COMPILE_USER + " on " + COMPILE_DATE + "\n");
    return sb.toString();
  }
}
