/*
 * Runs the extract side of a Sqoop job inside a MapReduce map task and turns each extracted record
 * into an HBase row key plus a packed set of column values for the reducer. run reads from the job
 * configuration the extractor, the FROM and TO schemas and both intermediate data formats, then
 * calls the extractor once on the split's partition. The extractor pushes records into the inner
 * data writer. The writer converts each one from FROM to TO form through the matcher and the two
 * formats it shares with the outer class, then writes it to the map context. A scheduled progress
 * task runs alongside the extraction and is stopped when it ends.
 */
package org.apache.sqoop.job.mr.hbase;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.common.Direction;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.connector.idf.IntermediateDataFormat;
import org.apache.sqoop.connector.matcher.Matcher;
import org.apache.sqoop.connector.matcher.MatcherFactory;
import org.apache.sqoop.error.code.MRExecutionError;
import org.apache.sqoop.etl.io.DataWriter;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.job.mr.MRConfigurationUtils;
import org.apache.sqoop.job.mr.SqoopMapper;
import org.apache.sqoop.job.mr.SqoopProgressRunnable;
import org.apache.sqoop.job.mr.SqoopSplit;
import org.apache.sqoop.schema.Schema;
import org.apache.sqoop.submission.counter.SqoopCounters;
import org.apache.sqoop.utils.ClassUtils;

public class SqoopHBaseMapper
    extends
    Mapper<SqoopSplit, NullWritable, ImmutableBytesWritable, ImmutableBytesWritable> {

  public static final Logger LOG;

  /**
   * A single thread created with the mapper. runInternal shuts it down when extraction ends, so
   * scheduling on it again would be rejected and a mapper instance runs only once.
   */
  private final ScheduledExecutorService progressService = Executors
      .newSingleThreadScheduledExecutor();

  /**
   * Set by runInternal before extraction and read by the inner writer for every record. fromIDF
   * holds a record in FROM form, and toIDF holds the converted record in TO form.
   */
  private IntermediateDataFormat<Object> fromIDF = null;
  private IntermediateDataFormat<Object> toIDF = null;

  /**
   * Built from both connector schemas. It supplies the schema each format uses and maps a FROM
   * record's fields into TO order.
   */
  private Matcher matcher;

  static {
    MRConfigurationUtils.configureLogging();
    LOG = Logger.getLogger(SqoopMapper.class);
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
  @Override
  public void run(Context context) throws IOException, InterruptedException {

    runInternal(context);

  }

  private void runInternal(Context context) throws IOException,
      InterruptedException {
    Configuration conf = context.getConfiguration();

    String extractorName = conf
        .get("org.apache.sqoop.job.etl.extractor");
    // The extractor class is named in the configuration and created by reflection; the same
    // happens for both formats below.
    Extractor extractor = (Extractor) ClassUtils
        .instantiate(extractorName);

    Schema fromSchema = MRConfigurationUtils.getConnectorSchema(Direction.FROM,
        conf);
    Schema toSchema = MRConfigurationUtils.getConnectorSchema(Direction.TO,
        conf);
    matcher = MatcherFactory.getMatcher(fromSchema, toSchema);

    String fromIDFClass = conf
        .get("org.apache.sqoop.execution.from.intermediate.format");
    fromIDF = (IntermediateDataFormat<Object>) ClassUtils
        .instantiate(fromIDFClass);
    LOG.info("fromIDF:" + fromIDF.getClass());
    // Each format gets the matcher's version of its schema, not the raw connector schema. That way
    // the data it holds lines up with what the matcher takes and produces.
    fromIDF.setSchema(matcher.getFromSchema());

    String toIDFClass = conf
        .get("org.apache.sqoop.execution.to.intermediate.format");
    toIDF = (IntermediateDataFormat<Object>) ClassUtils
        .instantiate(toIDFClass);
    LOG.info("toIDF:" + toIDF.getClass());
    toIDF.setSchema(matcher.getToSchema());

    // subContext reads keys under the FROM context prefix. The two flags set below are written
    // under that same prefix so the extractor can reach them through it.
    PrefixContext subContext = new PrefixContext(
        conf, "org.apache.sqoop.job.connector.from.context.");
    Object fromConfig = MRConfigurationUtils.getConnectorLinkConfig(
        Direction.FROM, conf);
    Object fromJob = MRConfigurationUtils.getConnectorJobConfig(Direction.FROM,
        conf);
    MRConfigurationUtils.getConnectorLinkConfig(Direction.TO, conf);
    MRConfigurationUtils.getConnectorJobConfig(Direction.TO, conf);
    // The current key is the SqoopSplit given to this map task; its partition decides which slice
    // of the source this task extracts.
    SqoopSplit split = context.getCurrentKey();
    ExtractorContext extractorContext = new ExtractorContext(subContext,
        new SqoopHBaseMapDataWriter(context), matcher.getFromSchema(),
        conf.get("org.apache.sqoop.job.submission.user"));
    // doAs defaults to false when the setting is absent.
    boolean blDoAs = context
        .getConfiguration()
        .getBoolean(
            "org.apache.sqoop.security.authentication.enable.doAs", false);
    conf.setBoolean(
        "org.apache.sqoop.job.connector.from.context.org.apache.sqoop.security.authentication.enable.doAs",
        blDoAs);
    subContext.getConfiguration().set(
        "org.apache.sqoop.job.connector.from.context.org.apache.sqoop.job.kerberos.enabled",
        conf.get("org.apache.sqoop.job.kerberos.enabled"));

    try {
      LOG.info("Starting progress service");
      // Runs SqoopProgressRunnable at once and then every two minutes for as long as extraction
      // lasts.
      progressService.scheduleAtFixedRate(new SqoopProgressRunnable(context),
          0, 2, TimeUnit.MINUTES);
      LOG.info("Running extractor class " + extractorName);
      extractor.extract(extractorContext, fromConfig, fromJob,
          split.getPartition());
      LOG.info("Extractor has finished");
      // Rows read are added to the counter only after extract returns, so a failed extraction adds
      // nothing.
      context.getCounter(SqoopCounters.ROWS_READ)
          .increment(extractor.getRowsRead());
    } catch (Exception e) {
      // Any failure, including a SqoopException the writer raises for a single record, ends the
      // task as MAPRED_EXEC_0017 with the original as cause.
      throw new SqoopException(MRExecutionError.MAPRED_EXEC_0017, e);
    } finally {
      LOG.info("Stopping progress service");

      progressService.shutdown();

      // shutdown lets a running progress report finish; if it has not ended within five seconds,
      // shutdownNow interrupts it.
      if (!progressService.awaitTermination(5, TimeUnit.SECONDS)) {
        LOG.info("Stopping progress service with shutdownNow");
        progressService.shutdownNow();
      }
    }
  }

  /**
   * A non-static inner class so it can use the mapper's formats and matcher. It must be created
   * after runInternal has set them, as it is.
   */
  private class SqoopHBaseMapDataWriter extends DataWriter {

    private Context context;

    public SqoopHBaseMapDataWriter(Context context) {
      this.context = context;
    }

    @Override
    public void writeArrayRecord(Object[] array) {
      // Each entry point loads the record into fromIDF in its own form, then writeContent converts
      // and emits it.
      fromIDF.setObjectData(array);
      writeContent();
    }

    @Override
    public void writeStringRecord(String text) {
      fromIDF.setCSVTextData(text);
      writeContent();
    }

    @Override
    public void writeRecord(Object obj) {
      fromIDF.setData(obj);

      if (!(obj instanceof byte[])) {
        writeContent();
      }
    }

    private void writeContent() {
      try {
        // The CSV form is built only when debug logging is on, since it exists just for this log
        // line.
        if (LOG.isDebugEnabled()) {
          LOG.debug("Extracted data: " + fromIDF.getCSVTextData());
        }
        // A RuntimeException from conversion, including a non-String column in writeHBaseRecord,
        // becomes MAPRED_EXEC_0013 and fails the task. A failed write in writeHBaseRecord does too.
        toIDF.setObjectData(matcher.getMatchingData(fromIDF.getObjectData()));
        writeHBaseRecord();
      } catch (RuntimeException e) {
        throw new SqoopException(MRExecutionError.MAPRED_EXEC_0013, e);
      }

    }

    public void writeHBaseRecord() {
      // The TO schema is read from the configuration again for every record; its note holds the
      // row key column names.
      Schema toSchema = MRConfigurationUtils.getConnectorSchema(
          Direction.TO, context.getConfiguration());

      // Get row key
      String rowkey = toSchema.getNote();

      // Get output data
      Object[] columns = toIDF.getObjectData();

      // Get value
      List<byte[]> columnsValue = new ArrayList<byte[]>();
      List<Boolean> columnsNullMark = new ArrayList<Boolean>();
      for (Object col : columns) {
        // A null column keeps its place with an empty value and a true null mark, so the reducer
        // leaves its cell out and the other columns keep their positions.
        columnsNullMark.add(null == col);
        if (null == col) {
          columnsValue.add(new byte[0]);
          continue;
        }

        // Non-null columns must already be Strings; they are encoded with the platform default
        // charset.
        columnsValue.add(((String) col).getBytes());
      }

      // A record with no columns is dropped with an error log: nothing is written and ROWS_WRITTEN
      // is not raised.
      if (CollectionUtils.isEmpty(columnsValue)) {
        LOG.error("Column values is empty.");
        return;
      }

      // Build the row key from the '&'-separated key columns, joined by spaces
      StringBuilder rowkeyStr = new StringBuilder();
      // An empty note means no row key is configured, so the record is dropped the same way.
      if (StringUtils.isEmpty(rowkey)) {
        LOG.error("Could not find row key");
        return;
      } else {
        // Example: note "id&name" with id "7" and name "bob" builds "7 " and then "7 bob ".
        // deleteCharAt removes the last space, leaving "7 bob".
        for (String rk : rowkey.split("&")) {
          int rowkeyIndex = toSchema.getColumnNameIndex(rk);
          // A record without its row key cannot be stored.
          if (null == columns[rowkeyIndex]) {
            LOG.error("The row key column " + rk + " is null.");
            return;
          }
          rowkeyStr.append((String) columns[rowkeyIndex]).append(" ");
        }
        rowkeyStr.deleteCharAt(rowkeyStr.length() - 1);

      }

      // The row key is the map output key, so records with the same key text meet in one reduce
      // call.
      ImmutableBytesWritable rowKey = new ImmutableBytesWritable(rowkeyStr
          .toString().getBytes());
      ImmutableBytesWritable values = new ImmutableBytesWritable(
          getColumnsBytes(columnsValue, columnsNullMark));

      // A failed write fails the task, so no record is lost unnoticed.
      try {
        context.write(rowKey, values);
        // The counter is raised only after context.write returns.
        context.getCounter(SqoopCounters.ROWS_WRITTEN).increment(1);
      } catch (Exception e) {
        LOG.error("Cannot write to the data writer.", e);
        throw new SqoopException(MRExecutionError.MAPRED_EXEC_0013, e);
      }

    }

    /**
     * Column order is kept in the repeated column_value field, and the reducer reads the values
     * and their null marks back by position.
     */
    private byte[] getColumnsBytes(List<byte[]> columnsValue, List<Boolean> columnsNullMark) {
      // ByteString.copyFrom copies each array into the message. The null marks go in as one list
      // in the same order, so entry i of both lists describes column i.
      ColumnValues.MRInfoBean.Builder protobufBuilder = ColumnValues.MRInfoBean.newBuilder();
      for (byte[] value : columnsValue) {
        protobufBuilder.addColumnValue(ByteString.copyFrom(value));
      }
      protobufBuilder.addAllColumnNullMark(columnsNullMark);
      return protobufBuilder.build().toByteArray();
    }

  }
}
