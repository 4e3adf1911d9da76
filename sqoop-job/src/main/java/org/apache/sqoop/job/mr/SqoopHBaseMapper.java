/*
 * Runs one map task by handing the whole split to a configured extractor and emitting only HBase
 * records, each as a row key with its column values packed into one protobuf message. Both IMPORT
 * and EXPORT jobs are accepted. They differ in where the task attempt ID is stored, which
 * configuration prefix the extractor sees and which connection settings it gets. The read, skipped
 * and written counts come straight from the extractor, and a progress task runs every two minutes
 * until run ends.
 */
package org.apache.sqoop.job.mr;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.DataWriter;
import org.apache.sqoop.etl.io.HBaseRecord;
import org.apache.sqoop.etl.io.HiveRecord;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.schema.Schema;
import org.apache.sqoop.submission.counter.SqoopCounters;
import org.apache.sqoop.utils.ClassUtils;

/**
 * A mapper to perform map function.
 */
public class SqoopHBaseMapper extends
        Mapper<SqoopSplit, NullWritable, ImmutableBytesWritable, ImmutableBytesWritable> {
  public static final Logger LOG;

  static {
    ConfigurationUtils.configureLogging();
    LOG = Logger.getLogger(SqoopHBaseMapper.class);
  }

  private final ScheduledExecutorService progressService = Executors
          .newSingleThreadScheduledExecutor();

  /**
   * Overrides Mapper.run, so map is never called.
   */
  public void run(Context context) throws IOException, InterruptedException {
    Configuration conf = context.getConfiguration();

    String extractorName = conf.get("loader.job.etl.extractor");
    Extractor extractor = (Extractor) ClassUtils.instantiate(extractorName);
    // 记录导出数据的上下文context的参数和值
    PrefixContext subContext = null;
    Object configConnection = null;
    Object connectorJob = null;
    Object frameworkJob = null;
    Schema schema = ConfigurationUtils.getConnectorSchema(conf);
    String taskAttempt = String.valueOf(context.getTaskAttemptID());
    switch (ConfigurationUtils.getJobType(conf)) {
      // Import stores the attempt ID under the connector context prefix and passes the connector
      // connection settings.
      case IMPORT:
        conf.set("loader.job.connector.context.task.attempt", taskAttempt);
        subContext = new PrefixContext(conf, "loader.job.connector.context.");
        configConnection = ConfigurationUtils.getConfigConnectorConnection(conf);
        break;
      // Export stores the attempt ID as task.attempt, gives the extractor a PrefixContext with an
      // empty prefix and passes the framework connection settings.
      case EXPORT:
        conf.set("task.attempt", taskAttempt);
        subContext = new PrefixContext(conf, "");
        configConnection = ConfigurationUtils.getConfigFrameworkConnection(conf);
        break;
      default:
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0023);

    }
    // Job settings are loaded the same way for both job types.
    connectorJob = ConfigurationUtils.getConfigConnectorJob(conf);
    frameworkJob = ConfigurationUtils.getConfigFrameworkJob(conf);

    // 循环提取数据直到任务结束
    SqoopSplit split = context.getCurrentKey();
    ExtractorContext extractorContext = new ExtractorContext(subContext,
            new HBaseDataWriter(context), schema);

    try {
      LOG.info("Starting progress service");
      progressService.scheduleAtFixedRate(new ProgressRunnable(context), 0, 2, TimeUnit.MINUTES);
      LOG.info("Running extractor class " + extractorName);
      extractor.extract(extractorContext, configConnection,
              connectorJob, frameworkJob, split.getPartition());
      LOG.info("Extractor has finished");

      // Unlike the ClickHouse mapper, no writer-side skip count is subtracted here.
      context.getCounter(SqoopCounters.ROWS_READ).increment(extractor.getRowsRead());
      context.getCounter(SqoopCounters.ROWS_SKIPPED)
              .increment(extractor.getRowsSkipped());
      context.getCounter(SqoopCounters.ROWS_WRITTEN).increment(extractor.getRowsWritten());
    } catch (Exception e) {
      // A write failure (MAPRED_EXEC_0013) or an extractor error surfaces as MAPRED_EXEC_0017.
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017, e);
    } finally {
      LOG.info("Stopping progress service");
      progressService.shutdown();
      // Gives a running progress report up to five seconds before interrupting it.
      if (!progressService.awaitTermination(5, TimeUnit.SECONDS)) {
        LOG.info("Stopping progress service with shutdownNow");
        progressService.shutdownNow();
      }
    }
  }

  /**
   * Accepts only HBase records; the array, CSV, Hive and content methods are empty, so those
   * records are dropped.
   */
  public class HBaseDataWriter extends DataWriter {
    private Context context;

    public HBaseDataWriter(Context context) {
      this.context = context;
    }

    // do nothing
    @Override
    public void writeArrayRecord(Object[] array) {
    }
    @Override
    public void writeCsvRecord(String csv) {
    }
    public void setFieldDelimiter(String fieldDelimiter) {
    }
    public void writeHiveRecord(HiveRecord record) {

    }

    public void writeHBaseRecord(HBaseRecord hbaseRecord) {
      List<byte[]> columnsValue = hbaseRecord.getColumnsValue();
      int tableIndex = hbaseRecord.getTableIndex();
      List<Boolean> columnsNullMark = hbaseRecord.getColumnNullMark();
      // A record with no column values is dropped without writing anything.
      if (CollectionUtils.isEmpty(columnsValue)) {
        return;
      }
      // The row key becomes the map output key, so the shuffle groups records by row key.
      ImmutableBytesWritable rowKey = new ImmutableBytesWritable(hbaseRecord.getRowKey());
      ImmutableBytesWritable values = new ImmutableBytesWritable(
              getColumnsBytes(columnsValue, columnsNullMark, tableIndex));
      try {
        context.write(rowKey, values);
      } catch (Exception e) {
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0013,
                e);
      }
    }

    public void writeContent(Object content, int type){
    }

    /**
     * Serializes the values in order, then the table index as a 4-byte big-endian int appended as
     * one more column value, then the null marks; for two columns the message holds three column
     * values, the last being the index.
     */
    private byte[] getColumnsBytes(List<byte[]> columnsValue, List<Boolean> columnsNullMark, int tableIndex) {
      ColumnValues.MRInfoBean.Builder protobufBuilder = ColumnValues.MRInfoBean.newBuilder();
      for (byte[] value :columnsValue) {
        // copyFrom copies each array, so later changes to the record's buffers don't alter the
        // message.
        protobufBuilder.addColumnValue(ByteString.copyFrom(value));
      }
      protobufBuilder.addColumnValue(ByteString.copyFrom(Bytes.toBytes(tableIndex)));
      protobufBuilder.addAllColumnNullMark(columnsNullMark);
      return protobufBuilder.build().toByteArray();
    }

  }
}
