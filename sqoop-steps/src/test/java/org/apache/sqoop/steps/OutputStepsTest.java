/*
 * Checks each output step placed behind an input step: one record runs through both, and the test
 * inspects what the output step emits, which is a list of text values for file and database
 * targets and HBaseRecord or HiveRecord objects for HBase and Hive. Each test also reads the
 * parameters the output step publishes on the engine, such as column lists, table and family names
 * and storage settings, and for Hive the Configuration entries. Hive values are byte arrays that
 * the tests decode with SqoopField using the published type list and per-column parameter JSON.
 * The two helpers pair column names with values so database checks do not depend on column order.
 */
package org.apache.sqoop.steps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.phoenix.schema.types.PInteger;
import org.apache.phoenix.schema.types.PLong;
import org.apache.phoenix.schema.types.PVarchar;
import org.apache.phoenix.util.ByteUtil;
import org.apache.sqoop.etl.io.HBaseRecord;
import org.apache.sqoop.etl.io.HiveRecord;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopStep.HBaseTableType;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.transformation.TransEngine;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * The output steps, each behind an input step, and what they publish for the job.
 */
public class OutputStepsTest extends StepsTestSupport {

  /**
   * A DbInput of four columns, id, name, code and v, read by position, shared by the database and
   * Phoenix tests.
   */
  private static final String DB_IN = "{'class':'DbInput','name':'in','fields':["
      + "{'field_name':'id','position':1,'type':'INTEGER'},{'field_name':'name','position':2,'type':'VARCHAR'},"
      + "{'field_name':'code','position':3,'type':'VARCHAR'},{'field_name':'v','position':4,'type':'BIGINT'}]}";

  /**
   * Output fields are placed by their own positions, so d comes first and a second whatever order
   * the input gave.
   */
  @Test
  public void fileOutputOrdersAndFormatsFields() {
    // With no delimiter setting, CsvInput splits this line on commas.
    TransEngine engine = engine("[{'class':'CsvInput','name':'in','validate_field':'YES','fields':["
        + "{'field_name':'a','position':1,'type':'INTEGER'},"
        + "{'field_name':'d','position':2,'type':'DATE','date_format':'yyyyMMdd'}]},"
        + "{'class':'FileOutput','name':'out','delimiter':'|','fields':["
        + "{'field_name':'d','position':1,'type':'DATE'},{'field_name':'a','position':2,'type':'INTEGER'}]}]");
    // Output values are text: the Integer 7 becomes 7 and the date read with yyyyMMdd comes out as
    // 20240102.
    assertEquals(Arrays.asList("20240102", "7"), run(engine, "7,20240102"));
    // The output delimiter is published under its own key, apart from the input one.
    assertEquals("|", engine.getParameter(TransParametersKey.OUTPUT_FIELD_DELIMITER));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void dbAndClickHouseOutputMapFieldsToColumns() {
    String fields = "'fields':[{'field_name':'v','column':'COL_V','type':'VARCHAR'},"
        + "{'field_name':'name','column':'COL_N','type':'VARCHAR','length':2}]";
    TransEngine db = engine("[" + DB_IN + ",{'class':'DbOutput','name':'out'," + fields + "}]");
    List<Object> row = Arrays.<Object>asList(7, "abc", "x", 99L);
    // For DbOutput the column list is a list of lists whose first entry holds this step's columns;
    // ClickHouse publishes a flat list.
    List<?> columns = ((List<List<?>>) db.getParameter(TransParametersKey.RDB_COLUMN_LIST)).get(0);
    // 99L becomes the text 99, and abc is cut to ab by the length of 2.
    assertEquals(byColumn("COL_V", "99", "COL_N", "ab"), zip(columns, run(db, row)));

    TransEngine ch = engine("[" + DB_IN + ",{'class':'ClickHouseOutput','name':'out','tableName':'t',"
        + "'databaseName':'db'," + fields + "}]");
    columns = (List<?>) ch.getParameter(TransParametersKey.CLICKHOUSE_COLUMN_LIST);
    assertEquals(byColumn("COL_V", "99", "COL_N", "ab"), zip(columns, run(ch, row)));
    assertEquals("t", ch.getParameter(TransParametersKey.CLICKHOUSE_TABLE_NAME));
    assertEquals("db", ch.getParameter(TransParametersKey.CLICKHOUSE_DATABASE_NAME));
  }

  @Test
  public void hbaseOutputWritesNormalTable() {
    TransEngine engine = engine("[{'class':'CsvInput','name':'in','validate_field':'YES','fields':["
        + "{'field_name':'k','position':1,'type':'VARCHAR'},{'field_name':'v','position':2,'type':'VARCHAR'},"
        + "{'field_name':'n','position':3,'type':'VARCHAR'}]},"
        + "{'class':'HBaseOutput','name':'out','table_type':'normal','fields':["
        + "{'field_name':'k','table':'t1','is_rowkey':'true','type':'VARCHAR'},"
        + "{'field_name':'v','table':'t1','family':'f','column':'c','type':'VARCHAR'},"
        + "{'field_name':'n','table':'t1','family':'f','column':'d','type':'VARCHAR'}]}]");
    // The empty last piece becomes a null n, which shows up only in the null marks.
    HBaseRecord record = (HBaseRecord) run(engine, "r1,x,").get(0);
    // The rowkey field k supplies the row key as the UTF-8 bytes of r1.
    assertArrayEquals(InputStepsTest.bytes("r1"), record.getRowKey());
    assertArrayEquals(InputStepsTest.bytes("x"), record.getColumnsValue().get(0));
    // One mark per non-rowkey column in field order: c holds x, d is null.
    assertEquals(Arrays.asList(false, true), record.getColumnNullMark());
    assertEquals("t1", engine.getParameter(TransParametersKey.HBASE_TABLE_NAMES));
    // Table and family names are published for the HBase writer side.
    assertEquals("f", engine.getParameter(TransParametersKey.HBASE_FAMILY_NAMES));
  }

  @Test
  public void hbaseOutputWritesPhoenixRowsToTwoTables() {
    // Fields name their table, so one input row yields one HBaseRecord per table, T1 first and T2
    // second.
    TransEngine engine = engine("[" + DB_IN + ",{'class':'HBaseOutput','name':'out','table_type':'phoenix',"
        + "'fields':[{'field_name':'id','table':'T1','is_rowkey':'true','type':'INTEGER'},"
        + "{'field_name':'name','table':'T1','is_rowkey':'true','type':'VARCHAR'},"
        + "{'field_name':'code','table':'T1','is_rowkey':'true','type':'VARCHAR'},"
        + "{'field_name':'v','table':'T1','family':'F','column':'v','type':'BIGINT'},"
        + "{'field_name':'name','table':'T2','is_rowkey':'true','type':'VARCHAR'},"
        + "{'field_name':'v','table':'T2','family':'G','column':'w','type':'VARCHAR'}]}]");
    List<Object> out = run(engine, Arrays.<Object>asList(7, "ab", "xy", 99L));

    HBaseRecord t1 = (HBaseRecord) out.get(0);
    // As on input, the Phoenix key is the INTEGER bytes, ab with a zero end byte, then xy
    // unterminated as the last part.
    assertArrayEquals(ByteUtil.concat(PInteger.INSTANCE.toBytes(7), PVarchar.INSTANCE.toBytes("ab"), new byte[] {0},
        PVarchar.INSTANCE.toBytes("xy")), t1.getRowKey());
    assertArrayEquals(PLong.INSTANCE.toBytes(99L), t1.getColumnsValue().get(0));
    // T1 has one field column, v, yet two values: the published column list for T1 adds _0 after
    // V.
    assertEquals(2, t1.getColumnsValue().size());
    HBaseRecord t2 = (HBaseRecord) out.get(1);
    // Records point to their table by index into the published table list, so T2 is 1.
    assertEquals(1, t2.getTableIndex());
    // A key of a single VARCHAR part has no end byte.
    assertArrayEquals(PVarchar.INSTANCE.toBytes("ab"), t2.getRowKey());
    // The BIGINT 99 goes to T2 as VARCHAR, so the bytes are the text 99.
    assertArrayEquals(PVarchar.INSTANCE.toBytes("99"), t2.getColumnsValue().get(0));

    assertEquals(HBaseTableType.phoenix, engine.getParameter(TransParametersKey.HBASE_TABLE_TYPE));
    // Table names and families are joined with semicolons, one per table in the same order.
    assertEquals("T1;T2", engine.getParameter(TransParametersKey.HBASE_TABLE_NAMES));
    assertEquals("F;G", engine.getParameter(TransParametersKey.HBASE_FAMILY_NAMES));
    // Column names are upper-cased, each list ending with _0.
    assertEquals(Arrays.asList(Arrays.asList("V", "_0"), Arrays.asList("W", "_0")),
        engine.getParameter(TransParametersKey.HBASE_COLUMN_LIST));
  }

  @Test
  public void hiveOutputBuildsOrcRowsAndPartitionPath() {
    // An empty Configuration handed to the engine, so the test can read back the entries
    // HiveOutput sets on it.
    Configuration conf = new Configuration(false);
    // Partition keys q and p leave the ORC row; the remaining columns are ordered by position, a
    // then b.
    TransEngine engine = engine("[{'class':'CsvInput','name':'in','validate_field':'YES','fields':["
        + "{'field_name':'a','position':1,'type':'INTEGER'},{'field_name':'b','position':2,'type':'VARCHAR'},"
        + "{'field_name':'p','position':3,'type':'VARCHAR'},{'field_name':'q','position':4,'type':'VARCHAR'}]},"
        + "{'class':'HiveOutput','name':'out','hive_file_storage_format':'ORC','hive_orc_file_version':'0.12',"
        + "'hive_file_compression_format':'SNAPPY','fields':["
        + "{'field_name':'q','position':4,'type':'VARCHAR','length':10,'is_partitionkey':'true'},"
        + "{'field_name':'b','position':2,'type':'VARCHAR','length':5},"
        + "{'field_name':'a','position':1,'type':'INTEGER'},"
        + "{'field_name':'p','position':3,'type':'VARCHAR','length':10,'is_partitionkey':'true'}]}]", null, conf);
    // abcdefg goes out as abcde by length 5, and the empty fourth piece makes q null.
    HiveRecord record = (HiveRecord) run(engine, "1,abcdefg,P1,").get(0);

    // Partition keys form the path in position order, p (3) before q (4), each as name=value/; the
    // null q takes Hive's default partition name.
    assertEquals("p=P1/q=__HIVE_DEFAULT_PARTITION__/", record.getpData().getContent());
    Object[] values = (Object[]) record.getHiveData().getContent();
    // The row type lists only non-partition columns, with the VARCHAR length.
    assertEquals("struct<a:int,b:varchar(5)>", engine.getParameter(TransParametersKey.HIVE_ORC_ROW_TYPE_STRING));
    assertEquals("ORC", engine.getParameter(TransParametersKey.HIVE_FILE_STORAGE_FORMAT));
    assertEquals("SNAPPY", engine.getParameter(TransParametersKey.HIVE_FILE_COMPRESSION_FORMAT));
    assertEquals("0.12", engine.getParameter(TransParametersKey.HIVE_ORC_FILE_VERSION));
    // True because the step declares partition keys.
    assertEquals(true, engine.getParameter(TransParametersKey.HIVE_IS_PARTITION));
    // The Configuration entries name the same two row columns and their types, comma-joined.
    assertEquals("a,b", conf.get("step.fieldNames"));
    assertEquals("INTEGER,VARCHAR(5)", conf.get("step.fieldTypes"));
    // as the ORC writer decodes them: type codes and parameters per column
    JSONArray types = (JSONArray) JSONValue.parse((String) engine.getParameter(TransParametersKey.HIVE_FIELDS_DATATYPE_LIST));
    JSONArray params = (JSONArray) JSONValue.parse((String) engine.getParameter(TransParametersKey.HIVE_DATATYPE_PARAM_JSON));
    // Each value is decoded with the type code and params at its own index: values[0] gives the
    // int 1, values[1] a varchar abcde of length 5.
    assertEquals(1, SqoopField.decodePhoenixFieldForHiveOrc((byte[]) values[0], (String) types.get(0), (JSONObject) params.get(0)));
    assertEquals(new HiveVarchar("abcde", 5),
        SqoopField.decodePhoenixFieldForHiveOrc((byte[]) values[1], (String) types.get(1), (JSONObject) params.get(1)));
    // a null value is encoded as no bytes
    assertNull(SqoopField.decodePhoenixFieldForHiveOrc(new byte[0], "TIMESTAMP", new JSONObject()));
  }

  @Test
  public void sparkOutputBuildsCsvRows() {
    // The same three fields go in and out, so the step only encodes each value for CSV.
    TransEngine engine = engine("[{'class':'CsvInput','name':'in','validate_field':'YES','fields':["
        + "{'field_name':'a','position':1,'type':'INTEGER'},{'field_name':'d','position':2,'type':'DATE'},"
        + "{'field_name':'b','position':3,'type':'VARBINARY'}]},"
        + "{'class':'SparkOutput','name':'out','hive_file_storage_format':'CSV','delimiter':'\\\\t',"
        + "'hive_file_compression_format':'NONE','fields':[{'field_name':'a','position':1,'type':'INTEGER'},"
        + "{'field_name':'d','position':2,'type':'DATE'},{'field_name':'b','position':3,'type':'VARBINARY'}]}]");
    // The single output object is a HiveRecord holding the encoded values and an empty partition
    // path.
    HiveRecord record = (HiveRecord) run(engine, "1,2024-01-02,abc").get(0);
    Object[] values = (Object[]) record.getHiveData().getContent();
    JSONArray params = (JSONArray) JSONValue.parse((String) engine.getParameter(TransParametersKey.HIVE_DATATYPE_PARAM_JSON));
    // With no partition keys the partition path is empty.
    assertEquals("", record.getpData().getContent());
    // CSV decoding turns each byte array back into text: 1 and 2024-01-02.
    assertEquals("1", SqoopField.decodePhoenixFieldForHiveCsv((byte[]) values[0], "INTEGER", (JSONObject) params.get(0)));
    assertEquals("2024-01-02", SqoopField.decodePhoenixFieldForHiveCsv((byte[]) values[1], "DATE", (JSONObject) params.get(1)));
    // a binary cell in the Base64 text that Hive reads back as the bytes
    assertEquals("YWJj", SqoopField.decodePhoenixFieldForHiveCsv((byte[]) values[2], "VARBINARY", (JSONObject) params.get(2)));
    // The Java literal gives JSON text with an escaped backslash, so the step receives backslash
    // and t as two characters and publishes a real tab.
    assertEquals("\t", engine.getParameter(TransParametersKey.OUTPUT_FIELD_DELIMITER));
    assertEquals(false, engine.getParameter(TransParametersKey.HIVE_IS_PARTITION));
  }

  /**
   * Takes name, value, name, value and so on; an odd count throws when it reads past the end for
   * the last value.
   */
  private static Map<Object, Object> byColumn(Object... pairs) {
    Map<Object, Object> map = new HashMap<Object, Object>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put(pairs[i], pairs[i + 1]);
    }
    return map;
  }

  /**
   * Sizes are checked first so an extra or missing output value fails; the maps then compare
   * without regard to column order.
   */
  private static Map<Object, Object> zip(List<?> keys, List<Object> values) {
    assertEquals(keys.size(), values.size());
    Map<Object, Object> map = new HashMap<Object, Object>();
    for (int i = 0; i < keys.size(); i++) {
      map.put(keys.get(i), values.get(i));
    }
    return map;
  }
}
