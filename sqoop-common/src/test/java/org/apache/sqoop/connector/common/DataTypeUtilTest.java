/*
 * Checks DataTypeUtil's conversions of text in a given pattern into normal forms, and the error
 * code it raises when the text does not parse.
 */
package org.apache.sqoop.connector.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.IntermediateDataFormatError;
import org.junit.Test;

public class DataTypeUtilTest {

  @Test
  public void textIsParsedAndRenderedInTheNormalForms() throws Exception {
    // The expected millis come from the same wall time parsed in the default time zone, so this
    // pins parseTime to local-time parsing.
    long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05").getTime();
    assertEquals(millis, DataTypeUtil.parseTime("02/01/2024 03:04:05", "dd/MM/yyyy HH:mm:ss"));
    // Fields absent from the pattern come out as zero: an input without seconds gives
    // 03:04:00.000, with three millisecond digits.
    assertEquals("2024-01-02 03:04:00.000", DataTypeUtil.adjustTimestamp("2024/01/02 03:04", "yyyy/MM/dd HH:mm"));
    // The time part of the input is dropped, leaving only yyyy-MM-dd.
    assertEquals("2024-01-02", DataTypeUtil.adjustDate("02.01.2024 10:00", "dd.MM.yyyy HH:mm"));
    assertEquals("2024-01-02 03:04:05.0", DataTypeUtil.toTimestamp("20240102030405", "yyyyMMddHHmmss").toString());
    assertEquals("2024-01-02", DataTypeUtil.toDate("20240102", "yyyyMMdd").toString());
    assertEquals("03:04:05", DataTypeUtil.toTime("030405", "HHmmss").toString());
  }

  @Test
  public void textThatDoesNotParseRaises0006() {
    // Each call must raise SqoopException with INTERMEDIATE_DATA_FORMAT_0006; a normal return
    // reaches fail(), whose AssertionError this catch does not take.
    try {
      DataTypeUtil.toTimestamp("not a date", "yyyy-MM-dd");
      fail();
    } catch (SqoopException e) {
      assertEquals(IntermediateDataFormatError.INTERMEDIATE_DATA_FORMAT_0006, e.getErrorCode());
    }
    try {
      DataTypeUtil.adjustDate("x", "yyyy");
      fail();
    } catch (SqoopException e) {
      assertEquals(IntermediateDataFormatError.INTERMEDIATE_DATA_FORMAT_0006, e.getErrorCode());
    }
  }
}
