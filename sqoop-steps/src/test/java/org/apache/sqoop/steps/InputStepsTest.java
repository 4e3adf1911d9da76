/*
 * Checks each input step as the only step of an engine, feeding it one record in the shape its
 * source gives (a text line, a list of column values, an HBase or Hive export record) and
 * comparing the field values it yields. Engines come from single-quoted step JSON through the
 * inherited engine helper, and run returns null when the step rejects the record. Several tests
 * also read back the parameters the step publishes on the engine, such as the delimiter, table,
 * family and field names.
 */
package org.apache.sqoop.steps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.phoenix.schema.types.PLong;
import org.apache.phoenix.schema.types.PInteger;
import org.apache.phoenix.schema.types.PVarchar;
import org.apache.phoenix.util.ByteUtil;
import org.apache.sqoop.etl.io.HBaseExportRecord;
import org.apache.sqoop.etl.io.HiveExportRecord;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.transformation.TransEngine;
import org.junit.Test;

/**
 * The input steps, each as the first step of an engine, on records as the extractors make them.
 */
public class InputStepsTest extends StepsTestSupport {

  /**
   * Fields come out in declaration order, not by position: id takes piece 2, day piece 1, name
   * piece 3, and the file name field is appended last.
   */
  @Test
  public void csvInputSplitsConvertsAndAddsTheFileName() {
    TransEngine engine = engine("[{'class':'CsvInput','name':'in','delimiter':'||','validate_field':'YES',"
        + "'file_name_as_field':'src','fields':["
        + "{'field_name':'id','position':2,'type':'INTEGER'},"
        + "{'field_name':'day','position':1,'type':'DATE','date_format':'yyyyMMdd'},"
        + "{'field_name':'name','position':3,'type':'VARCHAR','length':3}]}]");
    // Only the last part of the path, a.csv, becomes the value of the file name field.
    engine.setParameter(TransParametersKey.SOURCE_FILE_NAME, "/data/in/a.csv");

    // abcdef is cut to abc by the VARCHAR length of 3.
    assertEquals(Arrays.asList(42, java.sql.Date.valueOf("2024-01-02"), "abc", "a.csv"),
        run(engine, "20240102||42||abcdef"));
    // Two delimiters in a row give an empty piece, which becomes a null INTEGER rather than a
    // rejection.
    assertEquals(Arrays.asList(null, java.sql.Date.valueOf("2024-01-02"), "x", "a.csv"),
        run(engine, "20240102||||x"));
    // A piece that cannot be read as an INTEGER rejects the whole row.
    assertNull(run(engine, "20240102||4x2||abc"));
    // Two pieces where the fields ask for position 3 also reject the row.
    assertNull(run(engine, "20240102||42"));
    assertEquals("||", engine.getParameter(TransParametersKey.INPUT_FIELD_DELIMITER));
  }

  /**
   * Each field takes the next fixed_length units from the start, so a takes units 1 to 3 and n
   * units 4 to 6; anything after is ignored.
   */
  @Test
  public void fixedInputCutsCharsOrBytes() {
    String fields = "'fields':[{'field_name':'a','fixed_length':3,'type':'VARCHAR'},"
        + "{'field_name':'n','fixed_length':3,'type':'INTEGER'}]";
    TransEngine chars = engine("[{'class':'FixedInput','name':'in','fixed_unit':'char'," + fields + "}]");
    // In char units é counts as one, so a is the first three characters; 007 reads as 7 and tail
    // is dropped.
    assertEquals(Arrays.asList("\u00e9ab", 7), run(chars, "\u00e9ab007tail"));
    assertNull(run(chars, "ab007"));

    TransEngine bytes = engine("[{'class':'FixedInput','name':'in','fixed_unit':'byte'," + fields + "}]");
    // In byte units with no encoding set, é takes two bytes, as in UTF-8, so the first three bytes
    // hold only é and a.
    assertEquals(Arrays.asList("\u00e9a", 7), run(bytes, "\u00e9a007"));
    // With ISO-8859-1 as the source encoding é is one byte, so the same cut yields three
    // characters again.
    bytes.setParameter(TransParametersKey.SOURCE_ENCODE_TYPE, StandardCharsets.ISO_8859_1);
    assertEquals(Arrays.asList("\u00e9ab", 7), run(bytes, "\u00e9ab007"));
  }

  @Test
  public void dbInputPicksAndConvertsColumns() {
    TransEngine engine = engine("[{'class':'DbInput','name':'in','fields':["
        + "{'field_name':'amount','position':3,'type':'DECIMAL'},"
        + "{'field_name':'id','position':1,'type':'BIGINT'},"
        + "{'field_name':'day','position':2,'type':'DATE','date_format':'yyyyMMdd'}]}]");
    // Positions count from 1: Integer 1 widens to 1L, 20240102 parses by its format, and 2.50
    // keeps its scale, which BigDecimal equality checks.
    assertEquals(Arrays.asList(new BigDecimal("2.50"), 1L, java.sql.Date.valueOf("2024-01-02")),
        run(engine, Arrays.<Object>asList(1, "20240102", "2.50")));
    // Values already of the field type pass as they are, and a null column stays null.
    assertEquals(Arrays.asList(null, 2L, java.sql.Date.valueOf("2024-01-03")),
        run(engine, Arrays.<Object>asList(2L, java.sql.Date.valueOf("2024-01-03"), null)));
  }

  @Test
  public void hbaseInputReadsNormalTable() {
    TransEngine engine = engine("[{'class':'HBaseInput','name':'in','table':'t','table_type':'normal','fields':["
        + "{'field_name':'v','family':'f','column':'c','type':'INTEGER'},"
        + "{'field_name':'k','column':'k','is_rowkey':'true','type':'VARCHAR'},"
        + "{'field_name':'d','family':'f','column':'d','type':'DATE','date_format':'dd/MM/yyyy'}]}]");
    HBaseExportRecord record = new HBaseExportRecord("t", bytes("r1"));
    // Columns are added in another order than the fields, so the step finds each by family and
    // qualifier.
    record.addColumn(bytes("f"), bytes("d"), bytes("02/01/2024"));
    record.addColumn(bytes("f"), bytes("c"), bytes("12"));
    assertEquals(Arrays.asList(12, "r1", java.sql.Date.valueOf("2024-01-02")), run(engine, record));
    // A record from a table other than the step's table is rejected.
    assertNull(run(engine, new HBaseExportRecord("other", bytes("r1"))));
    assertEquals("t", engine.getParameter(TransParametersKey.HBASE_TABLE_NAMES));
    // One entry per table, holding the family of each non-rowkey field in field order.
    assertEquals(Collections.singletonList(Arrays.asList("f", "f")),
        engine.getParameter(TransParametersKey.HBASE_FAMILY_LIST));
  }

  @Test
  public void hbaseInputCutsPhoenixRowkey() {
    TransEngine engine = engine("[{'class':'HBaseInput','name':'in','table':'T','table_type':'phoenix','fields':["
        + "{'field_name':'id','column':'id','is_rowkey':'true','type':'INTEGER'},"
        + "{'field_name':'name','column':'name','is_rowkey':'true','type':'VARCHAR'},"
        + "{'field_name':'code','column':'code','is_rowkey':'true','type':'VARCHAR'},"
        + "{'field_name':'v','family':'0','column':'v','type':'BIGINT'}]}]");
    // The composite key is the fixed four bytes of the INTEGER, then ab ended by a zero byte, then
    // xy with no end byte as the last part.
    byte[] rowkey = ByteUtil.concat(PInteger.INSTANCE.toBytes(7), PVarchar.INSTANCE.toBytes("ab"), new byte[] {0},
        PVarchar.INSTANCE.toBytes("xy"));
    HBaseExportRecord record = new HBaseExportRecord("T", rowkey);
    // The qualifier is V, so the step looks up the column v in upper case; the value is the PLong
    // encoding of 99.
    record.addColumn(bytes("0"), bytes("V"), PLong.INSTANCE.toBytes(99L));
    assertEquals(Arrays.asList(7, "ab", "xy", 99L), run(engine, record));
  }

  @Test
  public void hiveAndSparkInputReadFieldsByName() {
    for (String step : new String[] {"HiveInput", "SparkInput"}) {
      TransEngine engine = engine("[{'class':'" + step + "','name':'in','table':'t','database':'db',"
          + "'filter':'p=1','fields':[{'field_name':'b','type':'VARCHAR'},{'field_name':'a','type':'BIGINT'}]}]");
      HiveExportRecord record = new HiveExportRecord();
      record.setField("a", 5);
      record.setField("b", "x");
      // Fields are read by name and output in field order b then a; the Integer 5 widens to Long
      // for BIGINT.
      assertEquals(Arrays.asList("x", 5L), run(engine, record));
      assertEquals("t", engine.getParameter(TransParametersKey.HIVE_TABLE_NAME));
      assertEquals("db", engine.getParameter(TransParametersKey.HIVE_DATABASE_NAME));
      assertEquals("p=1", engine.getParameter(TransParametersKey.HIVE_PARTITION_FITER));
      // Field names are joined with commas in declaration order.
      assertEquals("b,a", engine.getParameter(TransParametersKey.HIVE_FIELD_NAMES));
    }
    TransEngine engine = engine("[{'class':'HiveInput','name':'in','table':'t','fields':["
        + "{'field_name':'d','type':'DATE','date_format':'dd/MM/yyyy'}]}]");
    HiveExportRecord record = new HiveExportRecord();
    record.setField("d", "02/01/2024");
    // The day is compared through toString, so the check holds whichever date class the step
    // returns.
    assertEquals("2024-01-02", run(engine, record).get(0).toString());
  }

  /**
   * UTF-8 bytes of a text, also used by OutputStepsTest to build expected HBase values.
   */
  static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
