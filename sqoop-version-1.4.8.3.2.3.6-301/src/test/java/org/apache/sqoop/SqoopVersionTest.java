/*
 * Checks that the version banner is three newline-ended lines built from the class's version,
 * commit hash, build user and build date constants.
 */
package org.apache.sqoop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqoopVersionTest {

  @Test
  public void bannerNamesVersionCommitAndBuild() {
    assertEquals("Sqoop " + SqoopVersion.VERSION + "\ngit commit id " + SqoopVersion.GIT_HASH + "\nCompiled by "
        + SqoopVersion.COMPILE_USER + " on " + SqoopVersion.COMPILE_DATE + "\n", new SqoopVersion().toString());
  }
}
