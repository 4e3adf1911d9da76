/*
 * Turns the mapper's packed records into HBase KeyValue cells, one per configured family:qualifier
 * column for each row key. setup reads the table, row key and column settings and keeps the
 * columns in their configured order. reduce walks that order alongside the position-ordered values
 * of the first record for a row key, skipping row key columns and columns marked null. Cells for a
 * row are written sorted by HBase's key comparator, and further records with the same key are only
 * counted and logged.
 */
package org.apache.sqoop.job.mr.hbase;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.mr.MRConfigurationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqoopHBaseReducer extends
    Reducer<ImmutableBytesWritable, ImmutableBytesWritable, ImmutableBytesWritable, KeyValue> {
  private static final Logger LOG;

  private Map<Integer, List<byte[]>> multiColumnsValue;

  private Map<Integer, List<byte[]>> multiFamiliesName;

  private Map<String, Map<String, String>> multiColumns;

  public static final String FILE_SEPARATOR = "/";

  static {
    MRConfigurationUtils.configureLogging();
    LOG = LoggerFactory.getLogger(SqoopHBaseReducer.class);
  }

  @Override
  protected void setup(Context context) throws IOException,
      InterruptedException {
    Configuration conf = context.getConfiguration();

    String tableNames = conf.get("org.apache.sqoop.job.hbase.table.name.key");
    // Guava's checkArgument throws IllegalArgumentException when a setting is missing or blank,
    // failing the task before any reduce call.
    Preconditions.checkArgument(StringUtils.isNotBlank(tableNames),
        MapreduceExecutionError.MAPRED_EXEC_0031.getMessage(), "The tables' name are empty.");
    LOG.info("HBase tables name: {}", tableNames);

    String rowkey = conf.get("org.apache.sqoop.job.hbase.row.key");
    Preconditions.checkArgument(StringUtils.isNotBlank(rowkey),
        MapreduceExecutionError.MAPRED_EXEC_0031.getMessage(), "The colunms' name are empty.");
    LOG.info("Rowkey: {}", rowkey);

    // colunms format : family1:column1&family2:column2&...
    String columns = conf.get("org.apache.sqoop.job.hbase.columns.name.key");
    Preconditions.checkArgument(StringUtils.isNotBlank(columns),
        MapreduceExecutionError.MAPRED_EXEC_0031.getMessage(), "The colunms' name are empty.");
    LOG.info("Columns name: {}", columns);

    // Every row key name maps to an empty string, so a lookup returns non-null exactly for row key
    // names.
    Map<String, String> rowkeyMap = new HashMap<String, String>();
    for (String rk : rowkey.split("&")) {
      rowkeyMap.put(rk, "");
    }

    // Kept in the configured order, as reduce takes the values by position.
    multiColumns = new LinkedHashMap<String, Map<String, String>>();
    for (String columnGroup : StringUtils.split(columns, "&")) {
      // Every group shares the same rowkeyMap instance, which reduce uses to tell whether a
      // group's full family:qualifier text is a row key name. A group listed twice keeps its first
      // position.
      multiColumns.put(columnGroup, rowkeyMap);
    }

    TaskAttemptID reduceTmpId = context.getTaskAttemptID();
    LOG.info("Reduce attempt id:{}", reduceTmpId);

    String mrJobId = context.getJobID().toString();


    LOG.info("Mapreduce job id:{}", mrJobId);

  }

  @Override
  protected void reduce(ImmutableBytesWritable row,
      Iterable<ImmutableBytesWritable> columnValueBytes, Context context)
      throws IOException, InterruptedException {

    byte[] rowKey = row.get();
    Iterator<ImmutableBytesWritable> iter = columnValueBytes.iterator();
    if (!iter.hasNext()) {
      return;
    }

    ImmutableBytesWritable ibw = iter.next();

    // Only the first value is decoded; mergeFrom parses the protobuf bytes the mapper packed.
    ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
    builder.mergeFrom(ibw.get());

    List<ByteString> columnValues = builder.getColumnValueList();
    List<Boolean> columnNullMark = builder.getColumnNullMarkList();

    /**
     * if the reduce have only one value , then use this value.
     * 
     */

    int index = 0;
    // Cells are kept in KeyValue.COMPARATOR order, so they leave in HBase key order whatever the
    // configured column order is, and cells that compare equal are kept once.
    TreeSet<KeyValue> keyValueSet = new TreeSet<KeyValue>(KeyValue.COMPARATOR);
    // index follows the mapper's value positions. The TO column order must therefore match the
    // configured column order and give at least one value per column group; otherwise get throws
    // IndexOutOfBoundsException.
    for (Map.Entry<String, Map<String, String>> entry : multiColumns.entrySet()) {
      String columnGroup = entry.getKey();
      Map<String, String> rowkeyMap = entry.getValue();
      // Example: row key "cf:id", columns "cf:id&cf:name", values ["7","bob"] with no null marks.
      // cf:id only moves index to 1, and a single cell cf:name = bob is written.
      if (null != rowkeyMap.get(columnGroup)) {
        index += 1;
        continue;
      }
      // A column the mapper marked null uses up its value slot but gets no cell.
      if (columnNullMark.get(index)) {
        index += 1;
        continue;
      }

      byte[] valueByteArray = columnValues.get(index++).toByteArray();
      // The group splits at ':' into family and qualifier. StringUtils.split drops empty pieces,
      // so a group without a qualifier fails on columnsArr[1].
      String[] columnsArr = StringUtils.split(columnGroup, ":");
      // No timestamp is given, so the cell takes KeyValue's latest-timestamp default.
      KeyValue kv = new KeyValue(rowKey, columnsArr[0].getBytes(),
          columnsArr[1].getBytes(), valueByteArray);
      keyValueSet.add(kv);
    }

    for (KeyValue kv : keyValueSet) {
      context.write(row, kv);
    }

    // Values after the first are only counted for the warning; for example, three records for one
    // key write the first and report 2.
    if (!iter.hasNext()) {
      return;
    }

    int i = 0;
    while (iter.hasNext()) {
      iter.next();
      i++;
    }

    LOG.warn("The hbase record with rowkey {} have {} times reduplicated value.",
        new String(rowKey), i);
  }

  /**
   * Splits a family:qualifier&... setting into two maps keyed by group position. Each entry holds
   * a one-element list with the family or qualifier as UTF-8 bytes from Bytes.toBytes.
   */
  private void parserValue(String columns,
      Map<Integer, List<byte[]>> familyMap,
      Map<Integer, List<byte[]>> columnMap) {
    String[] columnGroup = StringUtils.split(columns, "&");
    for (int i = 0; i < columnGroup.length; ++i) {
      String[] columnsArr = StringUtils.split(columnGroup[i], ":");
      List<byte[]> familyLst = new ArrayList<byte[]>();
      List<byte[]> colLst = new ArrayList<byte[]>();
      familyLst.add(Bytes.toBytes(columnsArr[0]));
      colLst.add(Bytes.toBytes(columnsArr[1]));
      familyMap.put(i, familyLst);
      columnMap.put(i, colLst);
    }
  }

  @Override
  protected void cleanup(Context context) throws IOException,
      InterruptedException {
    super.cleanup(context);
  }

}
