/*
 * Converts each incoming row into Hive writables and appends it to a Parquet file whose path
 * depends on the row's partition fields. write() decodes the row's column bytes and its partition
 * string from two protobuf payloads. On the first row it builds one shared ParquetHiveRecord and
 * the table properties; later rows overwrite that record's value array in place. A Parquet record
 * writer is opened the first time each path appears and cached, and close() closes and forgets all
 * cached writers.
 */
package org.apache.sqoop.job.mr;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.RCFile;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat;
import org.apache.hadoop.hive.ql.io.parquet.serde.ArrayWritableObjectInspector;
import org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeUtils;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.DateWritableV2;
import org.apache.hadoop.hive.serde2.io.HiveCharWritable;
import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.io.HiveVarcharWritable;
import org.apache.hadoop.hive.serde2.io.ParquetHiveRecord;
import org.apache.hadoop.hive.serde2.io.ShortWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritableV2;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.Progressable;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.HiveDataBuf;
import org.apache.sqoop.etl.io.PDataBuf;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each incoming row into a Parquet file chosen by the row's Hive partition, keeping one
 * open writer per distinct file path. Both maps belong to this writer, so other writers in the
 * same JVM neither see nor close its files.
 */
public class HiveParquetPartitionOutputWriter extends HiveOutputWriter {

  public static final Logger LOG = LoggerFactory.getLogger(HiveParquetPartitionOutputWriter.class);

  /**
   * File path to its open writer; entries are added on a path's first row and removed in close().
   */
  private HashMap<String, FileSinkOperator.RecordWriter> fileWriterMap = new HashMap<String, FileSinkOperator.RecordWriter>();

  /**
   * Paths for which a writer has been created; checked before fileWriterMap so each path is opened
   * once.
   */
  private HashSet<String> fileNamesSet = new HashSet<String>();

  /**
   * Partition part of the current row's path, set on every write() and read by
   * generatePartitionPath().
   */
  private String partPath;

  /**
   * Single record reused for every row and every file; null until the first write() builds it.
   */
  private ParquetHiveRecord record;

  /**
   * Schema and compression settings handed to each new Parquet writer; built once on the first
   * row, so every file shares them.
   */
  private Properties tableProperties;

  private String columnNames;

  private String columnTypes;

  /**
   * Compression name from the job configuration; only NONE, GZIP and SNAPPY map to a Parquet
   * setting.
   */
  private String codecName;

  public HiveParquetPartitionOutputWriter(String outputTempPath, TaskAttemptContext hiveOutputContext) {
    super(outputTempPath, hiveOutputContext);
    // The JSON array's length sets the RCFile column count, e.g. ["INTEGER","VARCHAR"] gives 2.
    JSONArray columnsJson = (JSONArray) JSONValue.parse(conf.get("loader.job.hive.fields.DataType.List"));
    conf.setInt(RCFile.COLUMN_NUMBER_CONF_STR, columnsJson.size());

    columnNames = conf.get("step.fieldNames");
    columnTypes = conf.get("step.fieldTypes");
    // Types are lowercased and "integer" becomes "int" so the string parses as a Hive type list,
    // e.g. "INTEGER,VARCHAR(10)" becomes "int,varchar(10)".
    columnTypes = columnTypes.toLowerCase();
    columnTypes = columnTypes.replace("integer", "int");
    codecName = conf.get("loader.job.hive.file.compression.format");
  }

  @Override
  public void write(LoaderImmutableBytesWritable lb, LoaderImmutableBytesWritable lbdata)
      throws IOException, InterruptedException {

    // lbdata carries the column values, lb carries the partition fields; both are protobuf bytes.
    List<ByteString> hiveColumnList = getHiveData(lbdata);
    // After the first row, the existing value array is refilled in place instead of building a new
    // record.
    if (this.record != null && tableProperties != null) {
      ArrayWritable value = (ArrayWritable) this.record.value;
      setValue(hiveColumnList, value);
    } else {
      // First row: the array built here becomes the template whose writables later rows reuse.
      ArrayWritable value = createRecord(hiveColumnList);

      tableProperties = new Properties();
      tableProperties.setProperty("columns", this.columnNames);
      tableProperties.setProperty("columns.types", this.columnTypes);

      // A codec name other than these three leaves parquet.compression unset in the writer
      // properties.
      if ("NONE".equals(this.codecName)) {
        tableProperties.setProperty("parquet.compression", "uncompressed");
      } else if ("GZIP".equals(codecName)) {
        tableProperties.setProperty("parquet.compression", "gzip");
      } else if ("SNAPPY".equals(codecName)) {
        tableProperties.setProperty("parquet.compression", "snappy");
      }

      // A SerDe failure is logged and rethrown as a SqoopException, so this.record stays null and
      // the next row retries this branch.
      try {
        this.record = getParquetWritable(this.columnNames, this.columnTypes, value);
      } catch (SerDeException e) {
        LOG.error("Create ParquetHiveRecord error.", e);
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018);
      }
    }

    // The partition string is passed through lowerHivePartitionPath before it becomes part of the
    // file path.
    partPath = ConfigurationUtils.lowerHivePartitionPath(getPartPath(lb));
    Path file = new Path(generatePartitionPath());
    String fileName = file.toString();
    FileSinkOperator.RecordWriter writer = null;

    // A path is added to the set before its writer is created, so if creation throws, the set
    // already holds the name while the map has no writer for it.
    if (!fileNamesSet.contains(fileName)) {
      fileNamesSet.add(fileName);
      try {
        Path path = new Path(fileName);
        MapredParquetOutputFormat output = new MapredParquetOutputFormat();
        // No-op progress callback; the Parquet writer is given no task reporter to notify.
        Progressable progressable = new Progressable() {
          @Override
          public void progress() {
          }
        };
        // Each writer gets its own JobConf copied from the task configuration; the true argument
        // is the isCompressed flag of getHiveRecordWriter.
        JobConf hiveConf = new JobConf(conf);
        writer = output.getHiveRecordWriter(hiveConf, path, Text.class, true, tableProperties, progressable);
        fileWriterMap.put(fileName, writer);
      } catch (Exception e) {
        LOG.error("Create writer error.", e);
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018);
      }
    }
    // Every path, new or cached, is looked up here, so rows for different partitions go to
    // different writers while sharing this.record.
    writer = fileWriterMap.get(fileName);
    writer.write(this.record);
  }

  /**
   * Builds the ParquetHiveRecord by initializing a ParquetHiveSerDe with the same column names and
   * types as the table and pairing the deserialized array with a struct inspector for those
   * columns.
   */
  private ParquetHiveRecord getParquetWritable(String colNames, String colTypes, ArrayWritable record)
      throws SerDeException {
    final Properties recordProperties = new Properties();

    recordProperties.setProperty("columns", colNames);
    recordProperties.setProperty("columns.types", colTypes);

    // NONE maps to "unsupported" here, unlike the "uncompressed" placed in tableProperties; GZIP
    // and SNAPPY match the writer settings.
    if ("NONE".equals(this.codecName)) {
      recordProperties.setProperty("parquet.compression", "unsupported");
    } else if ("GZIP".equals(this.codecName)) {
      recordProperties.setProperty("parquet.compression", "gzip");
    } else if ("SNAPPY".equals(this.codecName)) {
      recordProperties.setProperty("parquet.compression", "snappy");
    }

    final ParquetHiveSerDe serDe = new ParquetHiveSerDe();
    SerDeUtils.initializeSerDe(serDe, new Configuration(), recordProperties, null);

    return new ParquetHiveRecord(serDe.deserialize(record), getObjectInspector(colNames, colTypes));
  }

  /**
   * Pairs the names and types by position into a struct type, so both lists must have the same
   * length for the inspector to describe the row.
   */
  private ArrayWritableObjectInspector getObjectInspector(String colNames, String colTypes) {
    List<TypeInfo> columnTypeList = createHiveTypeInfoFrom(colTypes);
    List<String> columnNameList = createHiveColumnsFrom(colNames);
    StructTypeInfo rowTypeInfo = (StructTypeInfo) TypeInfoFactory.getStructTypeInfo(columnNameList, columnTypeList);
    return new ArrayWritableObjectInspector(rowTypeInfo);
  }


  /**
   * Names are split on commas with no trimming; an empty string gives an empty list rather than a
   * one-element list holding "".
   */
  private List<String> createHiveColumnsFrom(String columnNamesStr) {
    List<String> colNames;
    if (columnNamesStr.length() == 0) {
      colNames = new ArrayList<String>();
    } else {
      colNames = Arrays.asList(columnNamesStr.split(","));
    }

    return colNames;
  }

  /**
   * The Hive type parser is used instead of a comma split, so parameterized types such as
   * decimal(10,2) stay one entry.
   */
  private List<TypeInfo> createHiveTypeInfoFrom(String columnsTypeStr) {
    List<TypeInfo> colTypes;
    if (columnsTypeStr.length() == 0) {
      colTypes = new ArrayList<TypeInfo>();
    } else {
      colTypes = TypeInfoUtils.getTypeInfosFromTypeString(columnsTypeStr);
    }

    return colTypes;
  }

  /**
   * Merges the serialized bytes into a fresh HiveDataInfo builder and returns its repeated column
   * values in order.
   */
  private List<ByteString> getHiveData(LoaderImmutableBytesWritable lbdata) throws IOException, InterruptedException {
    HiveDataBuf.HiveDataInfo.Builder databuilder = HiveDataBuf.HiveDataInfo.newBuilder();
    databuilder.mergeFrom(lbdata.get());
    return databuilder.getColumnValueList();
  }

  /**
   * Reads the partition field string from a PDataInfo message; the string is later lowered and
   * joined into the file path.
   */
  private String getPartPath(LoaderImmutableBytesWritable lb) throws IOException, InterruptedException {
    PDataBuf.PDataInfo.Builder pbuilder = PDataBuf.PDataInfo.newBuilder();
    pbuilder.mergeFrom(lb.get());
    return pbuilder.getPartitionFields();
  }

  /**
   * Joins outputTempPath, the job ID and partPath with separators, then appends partfileName with
   * none, e.g. "/tmp/out", "job_1", "dt=1/" and "part-0" give "/tmp/out/job_1/dt=1/part-0".
   */
  private String generatePartitionPath() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.outputTempPath).append(Path.SEPARATOR)
        .append(this.mapReduceJobID).append(Path.SEPARATOR)
        .append(this.partPath)
        .append(this.partfileName);
    return sb.toString();
  }

  /**
   * Builds a new writable for each column of the first row; columns whose decoded value has an
   * unexpected class stay null in the array.
   */
  private ArrayWritable createRecord(List<ByteString> hiveColumnList) {
    int size = hiveColumnList.size();
    Writable[] values = new Writable[size];
    for (int i = 0; i < size; ++i) {
      createRecordWithHiveByIndex(hiveColumnList, i, values);
    }
    return new ArrayWritable(Writable.class, values);
  }

  /**
   * The column's declared type picks the setter, and each setter accepts only its matching Java
   * class, so a null or mismatched decoded value leaves the slot unset.
   */
  private void createRecordWithHiveByIndex(List<ByteString> hiveColumnList, int i, Writable[] values) {
    // fieldsDataTypeJson and hiveDataTypeParamJsonList are indexed by column position, so they
    // must have at least as many entries as the row has values.
    String type = (String) fieldsDataTypeJson.get(i);
    Object object = decodePhoenixFieldForHiveRc(hiveColumnList.get(i).toByteArray(),fieldsDataTypeJson.get(i).toString()
            ,(JSONObject)hiveDataTypeParamJsonList.get(i));
    // Types other than the twelve listed fall through without writing the slot, so it stays null
    // in a new record.
    switch (type) {
      case "VARCHAR":
        setHiveVarcharWritable(i, values, object);
        break;
      case "CHAR":
        setHiveCharWritable(i, values, object);
        break;
      case "INTEGER":
        setIntWritable(i, values, object);
        break;
      case "SMALLINT":
        setShortWritable(i, values, object);
        break;
      case "BIGINT":
        setLongWritable(i, values, object);
        break;
      case "FLOAT":
        setFloatWritable(i, values, object);
        break;
      case "DOUBLE":
        setDoubleWritable(i, values, object);
        break;
      case "DECIMAL":
        setHiveDecimalWritable(i, values, object);
        break;
      case "TIMESTAMP":
        setTimestampWritable(i, values, object);
        break;
      case "DATE":
        setDateWritable(i, values, object);
        break;
      case "STRING":
        setText(i, values, object);
        break;
      case "BOOLEAN":
        setBooleanWritable(i, values, object);
        break;
    }
  }

  private void setHiveVarcharWritable(int i, Writable[] values, Object object) {
    if (object instanceof HiveVarchar) {
      values[i] = new HiveVarcharWritable((HiveVarchar) object);
    }
  }

  private void setHiveCharWritable(int i, Writable[] values, Object object) {
    if (object instanceof HiveChar) {
      values[i] = new HiveCharWritable((HiveChar) object);
    }
  }

  private void setIntWritable(int i, Writable[] values, Object object) {
    if (object instanceof Integer) {
      values[i] = new IntWritable((Integer) object);
    }
  }

  private void setShortWritable(int i, Writable[] values, Object object) {
    if (object instanceof Short) {
      values[i] = new ShortWritable((Short) object);
    }
  }

  private void setLongWritable(int i, Writable[] values, Object object) {
    if (object instanceof Long) {
      values[i] = new LongWritable((Long) object);
    }
  }

  private void setFloatWritable(int i, Writable[] values, Object object) {
    if (object instanceof Float) {
      values[i] = new FloatWritable((Float) object);
    }
  }

  private void setDoubleWritable(int i, Writable[] values, Object object) {
    if (object instanceof Double) {
      values[i] = new DoubleWritable((Double) object);
    }
  }

  private void setHiveDecimalWritable(int i, Writable[] values, Object object) {
    if (object instanceof HiveDecimal) {
      values[i] = new HiveDecimalWritable((HiveDecimal) object);
    }
  }

  /**
   * Accepts either java.sql.Timestamp or Hive's own Timestamp and wraps it in the matching
   * writable class.
   */
  private void setTimestampWritable(int i, Writable[] values, Object object) {
    if (object instanceof Timestamp) {
      values[i] = new TimestampWritable((Timestamp) object);
    } else if (object instanceof org.apache.hadoop.hive.common.type.Timestamp) {
      values[i] = new TimestampWritableV2((org.apache.hadoop.hive.common.type.Timestamp) object);
    }
  }

  /**
   * Likewise for dates: java.sql.Date uses DateWritable and Hive's Date uses DateWritableV2.
   */
  private void setDateWritable(int i, Writable[] values, Object object) {
    if (object instanceof Date) {
      values[i] = new DateWritable((Date) object);
    } else if (object instanceof org.apache.hadoop.hive.common.type.Date) {
      values[i] = new DateWritableV2((org.apache.hadoop.hive.common.type.Date) object);
    }
  }

  private void setText(int i, Writable[] values, Object object) {
    if (object instanceof String) {
      values[i] = new Text((String) object);
    }
  }

  private void setBooleanWritable(int i, Writable[] values, Object object) {
    if (object instanceof Boolean) {
      values[i] = new BooleanWritable((Boolean) object);
    }
  }

  /**
   * Refills the shared record's array for the next row; it loops over the row's value count, so
   * the row must not have more values than the array.
   */
  private void setValue(List<ByteString> hiveColumnList, ArrayWritable values) {
    int size = hiveColumnList.size();
    Writable[] arr = values.get();
    for (int i = 0; i < size; ++i) {
      setValueWithHiveByIndex(hiveColumnList, i, arr);
    }

  }

  /**
   * Same type dispatch as createRecordWithHiveByIndex, but setters reuse the writable already in
   * the slot; unlisted types leave the previous row's value in place.
   */
  private void setValueWithHiveByIndex(List<ByteString> hiveColumnList, int i, Writable[] arr) {
    String type = (String) fieldsDataTypeJson.get(i);
    Object object = decodePhoenixFieldForHiveRc(hiveColumnList.get(i).toByteArray(),fieldsDataTypeJson.get(i).toString()
            ,(JSONObject)hiveDataTypeParamJsonList.get(i));
    switch (type) {
      case "VARCHAR":
        setVarcharValue(i, arr, object);
        break;
      case "CHAR":
        setCharValue(i, arr, object);
        break;
      case "INTEGER":
        setIntegerValue(i, arr, object);
        break;
      case "SMALLINT":
        setSmallIntValue(i, arr, object);
        break;
      case "BIGINT":
        setBigIntValue(i, arr, object);
        break;
      case "FLOAT":
        setFloatValue(i, arr, object);
        break;
      case "DOUBLE":
        setDoubleValue(i, arr, object);
        break;
      case "DECIMAL":
        setDecimalValue(i, arr, object);
        break;
      case "TIMESTAMP":
        setTimestampValue(i, arr, object);
        break;
      case "DATE":
        setDateValue(i, arr, object);
        break;
      case "STRING":
        setStringValue(i, arr, object);
        break;
      case "BOOLEAN":
        setBooleanValue(i, arr, object);
        break;
    }
  }

  /**
   * Pattern shared by every set*Value method: a matching value updates the existing writable or
   * creates one if the slot was null, and anything else nulls the slot so the column is written as
   * null.
   */
  private void setVarcharValue(int i, Writable[] arr, Object object) {
    if (object instanceof HiveVarchar) {
      if (arr[i] != null) {
        ((HiveVarcharWritable) arr[i]).set((HiveVarchar) object);
      } else {
        arr[i] = new HiveVarcharWritable((HiveVarchar) object);
      }
    } else {
      arr[i] = null;
    }
  }

  private void setCharValue(int i, Writable[] arr, Object object) {
    if (object instanceof HiveChar) {
      if (arr[i] != null) {
        ((HiveCharWritable) arr[i]).set((HiveChar) object);
      } else {
        arr[i] = new HiveCharWritable((HiveChar) object);
      }
    } else {
      arr[i] = null;
    }
  }

  /**
   * The cast on reuse relies on the slot holding the writable class this column's type produced
   * for earlier rows.
   */
  private void setIntegerValue(int i, Writable[] arr, Object object) {
    if (object instanceof Integer) {
      if (arr[i] != null) {
        ((IntWritable) arr[i]).set((Integer) object);
      } else {
        arr[i] = new IntWritable((Integer) object);
      }
    } else {
      arr[i] = null;
    }
  }

  private void setSmallIntValue(int i, Writable[] arr, Object object) {
    if (object instanceof Short) {
      if (arr[i] != null) {
        ((ShortWritable) arr[i]).set((Short) object);
      } else {
        arr[i] = new ShortWritable((Short) object);
      }
    } else {
      arr[i] = null;
    }
  }

  private void setBigIntValue(int i, Writable[] arr, Object object) {
    if (object instanceof Long) {
      if (arr[i] != null) {
        ((LongWritable) arr[i]).set((Long) object);
      } else {
        arr[i] = new LongWritable((Long) object);
      }
    } else {
      arr[i] = null;
    }
  }

  private void setFloatValue(int i, Writable[] arr, Object object) {
    if (object instanceof Float) {
      if (arr[i] != null) {
        ((FloatWritable) arr[i]).set((Float) object);
      } else {
        arr[i] = new FloatWritable((Float) object);
      }
    } else {
      arr[i] = null;
    }
  }

  private void setDoubleValue(int i, Writable[] arr, Object object) {
    if (object instanceof Double) {
      if (arr[i] != null) {
        ((DoubleWritable) arr[i]).set((Double) object);
      } else {
        arr[i] = new DoubleWritable((Double) object);
      }
    } else {
      arr[i] = null;
    }
  }

  private void setDecimalValue(int i, Writable[] arr, Object object) {
    if (object instanceof HiveDecimal) {
      if (arr[i] != null) {
        ((HiveDecimalWritable) arr[i]).set((HiveDecimal) object);
      } else {
        arr[i] = new HiveDecimalWritable((HiveDecimal) object);
      }
    } else {
      arr[i] = null;
    }
  }

  /**
   * On reuse, the slot is cast to the writable class that matches the incoming value's class.
   */
  private void setTimestampValue(int i, Writable[] arr, Object object) {
    if (object instanceof Timestamp) {
      if (arr[i] != null) {
        ((TimestampWritable) arr[i]).set((Timestamp) object);
      } else {
        arr[i] = new TimestampWritable((Timestamp) object);
      }
    } else if (object instanceof org.apache.hadoop.hive.common.type.Timestamp) {
      if (arr[i] != null) {
        ((TimestampWritableV2) arr[i]).set((org.apache.hadoop.hive.common.type.Timestamp) object);
      } else {
        arr[i] = new TimestampWritableV2((org.apache.hadoop.hive.common.type.Timestamp) object);
      }
    } else {
      arr[i] = null;
    }
  }

  /**
   * Both date classes are handled as in setTimestampValue, each casting the existing slot to its
   * own writable class.
   */
  private void setDateValue(int i, Writable[] arr, Object object) {
    if (object instanceof Date) {
      if (arr[i] != null) {
        ((DateWritable) arr[i]).set((Date) object);
      } else {
        arr[i] = new DateWritable((Date) object);
      }
    } else if (object instanceof org.apache.hadoop.hive.common.type.Date) {
      if (arr[i] != null) {
        ((DateWritableV2) arr[i]).set((org.apache.hadoop.hive.common.type.Date) object);
      } else {
        arr[i] = new DateWritableV2((org.apache.hadoop.hive.common.type.Date) object);
      }
    } else {
      arr[i] = null;
    }
  }

  /**
   * Text.set replaces the contents, so the same Text object carries each new row's string.
   */
  private void setStringValue(int i, Writable[] arr, Object object) {
    if (object instanceof String) {
      if (arr[i] != null) {
        ((Text) arr[i]).set((String) object);
      } else {
        arr[i] = new Text((String) object);
      }
    } else {
      arr[i] = null;
    }
  }

  private void setBooleanValue(int i, Writable[] arr, Object object) {
    if (object instanceof Boolean) {
      if (arr[i] != null) {
        ((BooleanWritable) arr[i]).set((Boolean) object);
      } else {
        arr[i] = new BooleanWritable((Boolean) object);
      }
    } else {
      arr[i] = null;
    }
  }

  /**
   * Closes every writer this instance opened and throws the first IOException, wrapped in a
   * SqoopException, after all of them are closed.
   */
  @Override
  public void close(TaskAttemptContext taskattemptcontext) throws IOException, InterruptedException {
    SqoopException closeError = null;
    // Writers are closed in the map's iteration order, with no guaranteed order between paths.
    Iterator<Map.Entry<String, FileSinkOperator.RecordWriter>> iter = fileWriterMap.entrySet().iterator();
    while (iter.hasNext()) {
      // Emptying the path set here lets a later write() open those paths again once the map is
      // also cleared.
      fileNamesSet.clear();
      Map.Entry<String, FileSinkOperator.RecordWriter> entry = iter.next();
      FileSinkOperator.RecordWriter w = entry.getValue();
      // Null entries are skipped; exceptions other than IOException from close(true) stop the loop
      // right away.
      if (w != null) {
          try {
              w.close(true);
          } catch (IOException e) {
              if (closeError == null) {
                  closeError = new SqoopException(MapreduceExecutionError.FAILED_TO_CLOSE_STREAM, e);
              }
          }
      }
    }
    // The map is emptied even when a close failed, so a second close() call does not reach these
    // writers again.
    fileWriterMap.clear();
    if (closeError != null) {
      throw closeError;
    }
  }
}
