/*
 * Checks how SchemaUtil picks a record type and classifies pairs of stores, each pair built as a
 * source schema whose peer is the target.
 */
package org.apache.sqoop.connector.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.sqoop.connector.matcher.Matcher;
import org.apache.sqoop.schema.Schema;
import org.apache.sqoop.schema.type.Text;
import org.junit.Test;

public class SchemaUtilTest {

  /**
   * The target is reachable only through the source's getPeerSchema, and either separator may be
   * null.
   */
  private static Schema pair(String from, String to, String fromSeparator, String toSeparator) {
    Schema source = new Schema("s", from);
    Schema target = new Schema("t", to);
    source.setFieldSeparator(fromSeparator);
    target.setFieldSeparator(toSeparator);
    source.setPeerSchema(target);
    return source;
  }

  @Test
  public void recordTypeFollowsThePairOfStores() {
    // jdbc to hive moves string arrays and two binary stores give BINARY, while jdbc to jdbc,
    // hbase to hbase, a schema without a peer and a null schema all fall back to OBJECT_ARRAY.
    assertEquals(RecordType.STRING_ARRAY, SchemaUtil.getRecordType(pair("jdbc", "hive", null, null)));
    assertEquals(RecordType.OBJECT_ARRAY, SchemaUtil.getRecordType(pair("jdbc", "jdbc", null, null)));
    assertEquals(RecordType.BINARY, SchemaUtil.getRecordType(pair("binary", "binary", null, null)));
    assertEquals(RecordType.OBJECT_ARRAY, SchemaUtil.getRecordType(pair("hbase", "hbase", null, null)));
    assertEquals(RecordType.OBJECT_ARRAY, SchemaUtil.getRecordType(new Schema("alone", "csv")));
    assertEquals(RecordType.OBJECT_ARRAY, SchemaUtil.getRecordType(null));
  }

  @Test
  public void csvToCsvCopiesLinesUnlessTheSeparatorsDiffer() {
    // Lines are copied whole as STRING when the separators match or the target's is empty; a
    // different target separator such as | needs split fields, so STRING_ARRAY.
    assertEquals(RecordType.STRING, SchemaUtil.getRecordType(pair("csv", "csv", ",", ",")));
    assertEquals(RecordType.STRING, SchemaUtil.getRecordType(pair("csv", "csv", ",", "")));
    assertEquals(RecordType.STRING_ARRAY, SchemaUtil.getRecordType(pair("csv", "csv", ",", "|")));
  }

  @Test
  public void directAndFileToFileDecisions() {
    final Schema source = pair("csv", "csv", null, null);
    // The anonymous Matcher only hands out the csv pair through getFromSchema and getToSchema, so
    // the Matcher overloads see the same two schemas as the two-schema overloads.
    Matcher matcher = new Matcher() {
      public Schema getFromSchema() {
        return source;
      }

      public Schema getToSchema() {
        return source.getPeerSchema();
      }
    };
    assertTrue(SchemaUtil.isDirectSchemas(matcher));
    assertTrue(SchemaUtil.isFileToFileSchemas(matcher));
    // hbase with jdbc counts as direct but hbase with hbase does not, and jdbc to csv is not file
    // to file.
    assertTrue(SchemaUtil.isDirectSchemas(new Schema("a", "hbase"), new Schema("b", "jdbc")));
    assertFalse(SchemaUtil.isDirectSchemas(new Schema("a", "hbase"), new Schema("b", "hbase")));
    assertFalse(SchemaUtil.isFileToFileSchemas(new Schema("a", "jdbc"), new Schema("b", "csv")));
  }

  @Test
  public void partitionColumnsAreFound() {
    // A column counts only after setPartitionColumn(true): adding the dt column flips the result,
    // and a null schema gives false.
    Schema schema = new Schema("t", "hive").addColumn(new Text("a"));
    assertFalse(SchemaUtil.hasPartionColumns(schema));
    Text day = new Text("dt");
    day.setPartitionColumn(true);
    assertTrue(SchemaUtil.hasPartionColumns(schema.addColumn(day)));
    assertFalse(SchemaUtil.hasPartionColumns(null));
  }
}
