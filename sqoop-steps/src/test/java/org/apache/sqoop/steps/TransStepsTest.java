/*
 * Checks each step that sits between input and output, always behind CSV_IN, so every output row
 * begins with s and n as read from a comma-separated line. Most steps append new fields after
 * those two, and the expected lists show the appended values in the order the step declares them.
 * A null from run means the step rejected the row, while a bad setting is caught at initialize as
 * a SqoopException with its error code.
 */
package org.apache.sqoop.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.transformation.TransEngine;
import org.junit.Test;

/**
 * The steps between input and output, each behind CSV_IN.
 */
public class TransStepsTest extends StepsTestSupport {

  /**
   * Builds an engine of CSV_IN followed by the given step JSON.
   */
  private static TransEngine afterCsv(String stepJson) {
    return engine("[" + CSV_IN + "," + stepJson + "]");
  }

  /**
   * Constants are converted to their field types: the text 5 to Integer 5, and 20240102 to a date
   * by its format.
   */
  @Test
  public void addConstantsAppendsConvertedValues() {
    TransEngine engine = afterCsv("{'class':'AddConstants','name':'c','fields':["
        + "{'field_name':'k','type':'INTEGER','contants_value':'5'},"
        + "{'field_name':'d','type':'DATE','date_format':'yyyyMMdd','contants_value':'20240102'}]}");
    assertEquals(Arrays.asList("a", 1, 5, java.sql.Date.valueOf("2024-01-02")), run(engine, "a,1"));
  }

  @Test
  public void concatFieldsJoinsTexts() {
    // cold_field names the new field c, joining s and n as text with the delimiter.
    TransEngine engine = afterCsv("{'class':'ConcatFields','name':'c','delimiter':'-','cold_field':'c',"
        + "'fields':[{'field_name':'s'},{'field_name':'n'}]}");
    assertEquals(Arrays.asList("abc", 7, "abc-7"), run(engine, "abc,7"));
    // A null n adds nothing, but the delimiter remains: abc-.
    assertEquals(Arrays.asList("abc", null, "abc-"), run(engine, "abc,"));
  }

  @Test
  public void extractFieldsPicksPieces() {
    // s splits on colons and pieces are picked by 1-based position in the fields' order, so e3 is
    // c and e1 is a.
    TransEngine engine = afterCsv("{'class':'ExtractFields','name':'e','cold_field':'s','delimiter':':',"
        + "'fields':[{'field_name':'e3','position':3},{'field_name':'e1','position':1}]}");
    assertEquals(Arrays.asList("a:b:c", 1, "c", "a"), run(engine, "a:b:c,1"));
    // Only two pieces where position 3 is needed rejects the row.
    assertNull(run(engine, "a:b,1"));
  }

  @Test
  public void elOperationEvaluatesTrimAndMd5sum() {
    TransEngine engine = afterCsv("{'class':'ELOperation','name':'el','fields':["
        + "{'field_name':'t','el_expression':'trim(s)','date_format':'','type':'VARCHAR'},"
        + "{'field_name':'h','el_expression':'md5sum(trim(s), true)','date_format':'','type':'VARCHAR'}]}");
    // s keeps its spaces; md5sum of the trimmed text comes back as 32 lower-case hex characters.
    assertEquals(Arrays.asList(" abc ", 1, "abc", "900150983cd24fb0d6963f7d28e17f72"), run(engine, " abc ,1"));
  }

  @Test
  public void moduloIntegerAppendsRemainder() {
    TransEngine engine = afterCsv("{'class':'ModuloInteger','name':'m','fields':["
        + "{'in_field':'n','out_field':'m','modulus':5}]}");
    // The remainder is non-negative: -7 modulo 5 gives 3 where Java's % gives -2, and it is
    // appended as text.
    assertEquals(Arrays.asList("a", -7, "3"), run(engine, "a,-7"));
    // A null input field rejects the row.
    assertNull(run(engine, "a,"));
  }

  @Test
  public void randomValuesAppendsValuesOfTypeAndLength() {
    TransEngine engine = afterCsv("{'class':'RandomValues','name':'r','fields':["
        + "{'field_name':'r1','type':'VARCHAR','length':20},{'field_name':'r2','type':'INTEGER','length':5},"
        + "{'field_name':'r3','type':'BIGINT'}]}");
    List<Object> out = run(engine, "a,1");
    // Twenty characters drawn from 0-9 and a-v.
    assertTrue(((String) out.get(2)).matches("[0-9a-v]{20}"));
    // Length 5 means at most five digits, so the value stays below 100000.
    assertTrue((Integer) out.get(3) < 100000);
    // BIGINT with no length still yields a Long.
    assertTrue(out.get(4) instanceof Long);
  }

  @Test
  public void randomValuesKeepIntegersAndBigintsOfFullLengthInRange() {
    TransEngine engine = afterCsv("{'class':'RandomValues','name':'r','fields':["
        + "{'field_name':'r1','type':'INTEGER','length':10},{'field_name':'r2','type':'BIGINT','length':19}]}");
    // 10 digits passed the int range in about 4 rows of 10, 19 digits the long range in 1 of 100
    for (int i = 0; i < 2000; i++) {
      List<Object> out = run(engine, "a,1");
      // Non-negative values show ten-digit ints and nineteen-digit longs stayed in range over 2000
      // rows instead of wrapping.
      assertTrue((Integer) out.get(2) >= 0 && (Long) out.get(3) >= 0);
    }
    try {
      // Length 0 fails at initialize, before any row runs.
      afterCsv("{'class':'RandomValues','name':'r','fields':[{'field_name':'r1','type':'INTEGER','length':0}]}");
      fail("a number of no digits was accepted");
    } catch (SqoopException e) {
      assertEquals(StepError.INVALID_VALUE, e.getErrorCode());
    }
  }

  @Test
  public void stringCutAppendsSubstring() {
    TransEngine engine = afterCsv("{'class':'StringCut','name':'c','fields':["
        + "{'in_field':'s','out_field':'c','cut_from':2,'cut_to':4,'type':'VARCHAR'}]}");
    assertEquals(Arrays.asList("abcdef", 1, "bcd"), run(engine, "abcdef,1"));
    // Text shorter than cut_to rejects the row.
    assertNull(run(engine, "ab,1"));
    engine = afterCsv("{'class':'StringCut','name':'c','fields':["
        + "{'in_field':'s','out_field':'d','cut_from':2,'cut_to':9,'type':'DATE','date_format':'yyyyMMdd'}]}");
    // Characters 2 to 9 are the eight digits; the result stays text, not a date value.
    assertEquals(Arrays.asList("x20240102y", 1, "20240102"), run(engine, "x20240102y,1"));
  }

  @Test
  public void stringOperationsChangesCase() {
    TransEngine engine = afterCsv("{'class':'StringOperations','name':'o','fields':["
        + "{'in_field':'s','out_field':'u','CaseType':'Upper'},{'in_field':'u','out_field':'l','CaseType':'Lower'}]}");
    assertEquals(Arrays.asList("aBc", 1, "ABC", "abc"), run(engine, "aBc,1"));
  }

  @Test
  public void stringReverseAppendsReversedText() {
    TransEngine engine = afterCsv("{'class':'StringReverse','name':'r','fields':["
        + "{'in_field':'s','out_field':'r','type':'VARCHAR','length':3}]}");
    // Reversal gives fedcba, then the length of 3 keeps fed.
    assertEquals(Arrays.asList("abcdef", 1, "fed"), run(engine, "abcdef,1"));
  }

  @Test
  public void stringTrimTrimsEachSide() {
    TransEngine engine = afterCsv("{'class':'StringTrim','name':'t','fields':["
        + "{'in_field':'s','out_field':'l','trim_type':'left'},{'in_field':'s','out_field':'r','trim_type':'right'},"
        + "{'in_field':'s','out_field':'b','trim_type':'both'}]}");
    // left keeps the trailing space, right keeps the leading one, both strips each side.
    assertEquals(Arrays.asList(" a ", 1, "a ", " a", "a"), run(engine, " a ,1"));
  }

  @Test
  public void updateFieldsUpdatesTheRowsItsFilterMatches() {
    // Every filter condition must hold, s equal to x and n above 0, before 10 is added to n in
    // place.
    TransEngine engine = afterCsv("{'class':'UpdateFields','name':'u','update_field':'n','update_operator':'+',"
        + "'update_value':'10','filter':[{'field_name':'s','operator':'=','value':'x'},"
        + "{'field_name':'n','operator':'>','value':'0'}]}");
    assertEquals(Arrays.asList("x", 11), run(engine, "x,1"));
    // n of -1 fails the second condition, so the row passes unchanged rather than being rejected.
    assertEquals(Arrays.asList("x", -1), run(engine, "x,-1"));
    assertEquals(Arrays.asList("y", 1), run(engine, "y,1"));

    // With no filter every row is updated; add on a VARCHAR appends the text.
    TransEngine all = afterCsv("{'class':'UpdateFields','name':'u','update_field':'s','update_operator':'add',"
        + "'update_value':'!'}");
    assertEquals(Arrays.asList("y!", 1), run(all, "y,1"));
  }
}
