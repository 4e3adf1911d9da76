/*
 * Checks the engine itself: initialize must reject bad step JSON with the matching StepError code,
 * and at run time a rejected row is counted, left out of the output and written as its raw line to
 * a dirty file. The dirty file lives in a JUnit temporary folder, is named through updateDirtyFile
 * and is read back only after destroy.
 */
package org.apache.sqoop.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.ErrorCode;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.steps.StepsTestSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransEngineTest extends StepsTestSupport {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void initializeRejectsBadSteps() {
    // FileOutput asks for x, which no earlier step produces.
    assertRejected(StepError.NOT_CONTAIN_FIELD, "[" + CSV_IN
        + ",{'class':'FileOutput','name':'out','fields':[{'field_name':'x','position':1,'type':'VARCHAR'}]}]");
    // TEXT is not an accepted field type.
    assertRejected(StepError.INVALID_FIELD_TYPE, "[{'class':'CsvInput','name':'in','fields':["
        + "{'field_name':'s','position':1,'type':'TEXT'}]}]");
    // An unknown class is reported as a bad step parameter.
    assertRejected(StepError.INVALID_STEP_PARAMETER, "[{'class':'NoSuchStep','name':'x'}]");
  }

  @Test
  public void rejectedRowIsSkippedAndWrittenToDirtyFile() throws Exception {
    String dirtyPath = folder.getRoot().getAbsolutePath() + "/dirty";
    TransEngine engine = engine("[" + CSV_IN + ",{'class':'StringTrim','name':'t','fields':["
        + "{'in_field':'s','out_field':'t','trim_type':'both'}]}]", dirtyPath, new Configuration());
    // Rejected rows of the following calls go to the file table1 under dirtyPath.
    engine.updateDirtyFile("table1");
    List<Object> out = new ArrayList<Object>();

    assertTrue(engine.transRecord(" a ,1", out));
    assertEquals(Arrays.asList(" a ", 1, "a"), out);
    out.clear();
    // two is not an INTEGER, so the row is rejected and out stays empty.
    assertFalse(engine.transRecord("b,two", out));
    assertTrue(out.isEmpty());
    // transHBaseRecord appends to the same list through the same steps, trimming c to c.
    engine.transHBaseRecord("c,3", out);
    engine.destroy();

    assertEquals(Arrays.asList("c", 3, "c"), out);
    // Only the rejected row counts as skipped.
    assertEquals(1, engine.getRowsSkipped());
    assertEquals(Arrays.asList("b,two"), Files.readAllLines(new File(dirtyPath, "table1").toPath(), StandardCharsets.UTF_8));
  }

  /**
   * Building the engine alone must throw; the error code tells which check fired.
   */
  private static void assertRejected(ErrorCode code, String json) {
    try {
      engine(json);
      fail("initialize accepted " + json);
    } catch (SqoopException e) {
      assertEquals(code, e.getErrorCode());
    }
  }
}
