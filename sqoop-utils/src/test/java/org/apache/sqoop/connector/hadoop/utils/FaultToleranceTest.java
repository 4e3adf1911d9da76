/*
 * Tests the bad-row handling of an ETL task. FaultTolerance counts each failed record against a
 * configured limit and writes the record to a dirty file. DirtyDataUtil picks that file from the
 * job name, the task attempt and the source path. Each test builds its settings through context
 * and then reads the written files back.
 */
package org.apache.sqoop.connector.hadoop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.sqoop.common.MapContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.GenericJdbcConnectorError;
import org.apache.sqoop.job.etl.TransferableContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaultToleranceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Builds the task settings. In the expected paths, the attempt id's job part and task part
   * become two directory levels below the job name.
   */
  private static TransferableContext context(String maxErrors, String dirtyDir) {
    Map<String, String> settings = new HashMap<String, String>();
    // A null limit leaves the key unset, so the default applies; the last test shows that this
    // default admits no bad row.
    if (maxErrors != null) {
      settings.put(DirtyDataUtil.JOB_ETL_MAX_ERROR_RECORD_NUM, maxErrors);
    }
    settings.put(DirtyDataUtil.JOB_ETL_DIRTY_DATA_DIR, dirtyDir);
    settings.put(DirtyDataUtil.JOB_ETL_TASK_ATTEMPT, "attempt_1700000000000_0001_m_000003_0");
    settings.put(DirtyDataUtil.JOB_ETL_NAME, "daily");
    return new TransferableContext(new MapContext(settings));
  }

  @Test
  public void badRowsUpToTheLimitAreWrittenAndTheNextOneFails() throws Exception {
    File dirty = folder.newFolder("dirty");
    FaultTolerance tolerance = new FaultTolerance(context("3", dirty.getPath()), "/in", "/in/part/a.csv", false);
    // An array is written as each element followed by ", ", so {1, "x"} becomes "1, x, "; a string
    // is written as given.
    tolerance.processException(new Object[] { 1, "x" });
    tolerance.processException(Arrays.<Object[]>asList(new Object[] { 2, null }));
    tolerance.processException("3|bad");
    assertFalse(tolerance.isReachMaxErrorCount());
    try {
      // With a limit of 3 the fourth bad row throws; it is still counted as skipped but is not
      // written.
      tolerance.processException("4|bad");
      fail();
    } catch (SqoopException e) {
      assertEquals(GenericJdbcConnectorError.GENERIC_JDBC_CONNECTOR_0026, e.getErrorCode());
    }
    tolerance.close();
    assertEquals(4, tolerance.getSkippedRows());

    // The source path below the input directory, part/a.csv, is kept below the attempt directory.
    File written = new File(dirty, "daily/1700000000000_0001/m_000003/part/a.csv");
    assertEquals(Arrays.asList("1, x, ", "2, null, ", "3|bad"), Files.readAllLines(written.toPath(), StandardCharsets.UTF_8));
  }

  @Test
  public void rowsOfOneFileStayInItsDirtyFileWhenTheNextFileStarts() throws Exception {
    File dirty = folder.newFolder("dirty");
    DirtyDataUtil util = new DirtyDataUtil(context("3", dirty.getPath()), false);
    util.initDirtyPath("/in", "/in/a.csv");
    util.writeDirtyData("1|bad");
    // Starting a new source file must not move rows already held for a.csv; after writeDirtyToFS
    // both files exist with their own rows.
    util.initDirtyPath("/in", "/in/b.csv");
    util.writeDirtyData("2|bad");
    util.writeDirtyToFS(true);

    File attempt = new File(dirty, "daily/1700000000000_0001/m_000003");
    assertEquals(Arrays.asList("1|bad"), Files.readAllLines(new File(attempt, "a.csv").toPath(), StandardCharsets.UTF_8));
    assertEquals(Arrays.asList("2|bad"), Files.readAllLines(new File(attempt, "b.csv").toPath(), StandardCharsets.UTF_8));
  }

  @Test
  public void withNoLimitTheFirstBadRowFails() throws Exception {
    FaultTolerance tolerance = new FaultTolerance(context(null, folder.getRoot().getPath()), "a.csv", false);
    try {
      tolerance.processException(new Object[] { 1 });
      fail();
    } catch (SqoopException e) {
      assertEquals(GenericJdbcConnectorError.GENERIC_JDBC_CONNECTOR_0026, e.getErrorCode());
    }
  }
}
