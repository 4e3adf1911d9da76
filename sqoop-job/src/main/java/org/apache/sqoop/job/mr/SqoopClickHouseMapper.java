/*
 * Runs one map task of an import. It instantiates the extractor class named in the configuration
 * and hands it the split's partition and a writer that emits each record as a Data key with a
 * NullWritable value. It then adds the read, skipped and written counts to the job counters. Only
 * the IMPORT job type is accepted. A single-thread scheduler runs a ProgressRunnable every two
 * minutes while the extractor works and is stopped when run ends, whether or not extraction
 * failed.
 */
package org.apache.sqoop.job.mr;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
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
import org.apache.sqoop.job.io.Data;
import org.apache.sqoop.schema.Schema;
import org.apache.sqoop.submission.counter.SqoopCounters;
import org.apache.sqoop.utils.ClassUtils;

/**
 * A mapper to perform map function.
 */
public class SqoopClickHouseMapper extends
        Mapper<SqoopSplit, NullWritable, Data, NullWritable> {
  public static final Logger LOG;

  static {
    ConfigurationUtils.configureLogging();
    LOG = Logger.getLogger(SqoopClickHouseMapper.class);
  }

  private final ScheduledExecutorService progressService = Executors
          .newSingleThreadScheduledExecutor();

  /**
   * Overrides Mapper.run, so map is never called; the whole split goes through one extract call.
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
      case IMPORT:
        // The task attempt ID is stored under the context prefix before the PrefixContext is
        // built, so it is part of the configuration that context wraps.
        conf.set("loader.job.connector.context.task.attempt", taskAttempt);
        subContext = new PrefixContext(conf, "loader.job.connector.context.");
        configConnection = ConfigurationUtils.getConfigConnectorConnection(conf);
        connectorJob = ConfigurationUtils.getConfigConnectorJob(conf);
        frameworkJob = ConfigurationUtils.getConfigFrameworkJob(conf);
        break;
      // Any other job type, EXPORT included, fails the task before extraction starts.
      default:
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0023);

    }

    // 循环提取数据直到任务结束
    SqoopSplit split = context.getCurrentKey();
    // Kept in a local so its skipped-row count can be read after extraction.
    MapDataWriter dataWriter = new MapDataWriter(context);
    ExtractorContext extractorContext = new ExtractorContext(subContext,
            dataWriter, schema);

    try {
      progressService.scheduleAtFixedRate(new ProgressRunnable(context), 0, 2, TimeUnit.MINUTES);
      extractor.extract(extractorContext, configConnection,
              connectorJob, frameworkJob, split.getPartition());

      try {
        // Waits half a second before the counts are read; an interrupt here is only logged, so the
        // counters are still updated.
        Thread.sleep(500L);
      } catch (InterruptedException e) {
        LOG.info("InterruptedException.");
      }

      long loadSkip = dataWriter.getSkippedRows();
      long rowsRead = extractor.getRowsRead();
      // The writer's skipped rows are capped at the extractor's rows read; for example 12 skipped
      // and 10 read gives loadSkip 10, so skipped grows by the extractor's skips plus 10 and
      // written shrinks by 10.
      if (loadSkip > rowsRead) {
         LOG.info("loadSkip > rowsRead, loadSkip=" + loadSkip + ",rowsRead=" + rowsRead);
         loadSkip = rowsRead;
      }
      context.getCounter(SqoopCounters.ROWS_READ).increment(rowsRead);
      context.getCounter(SqoopCounters.ROWS_SKIPPED)
              .increment(extractor.getRowsSkipped() + loadSkip);
      context.getCounter(SqoopCounters.ROWS_WRITTEN)
              .increment(extractor.getRowsWritten() - loadSkip);
    } catch (Exception e) {
      // Any failure, including a write error the writer raises as MAPRED_EXEC_0013, reaches the
      // framework as MAPRED_EXEC_0017.
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017, e);
    } finally {
      LOG.info("Stopping progress service");
      progressService.shutdown();
      // Gives a running progress report up to five seconds to finish before interrupting it.
      if (!progressService.awaitTermination(5, TimeUnit.SECONDS)) {
        LOG.info("Stopping progress service with shutdownNow");
        progressService.shutdownNow();
      }
    }
  }

  /**
   * Writes extracted rows into the map output; HBase and Hive records are dropped because those
   * methods are empty.
   */
  public class MapDataWriter extends DataWriter {
    private Context context;
    /**
     * One Data object is reused for every record; writeContent replaces its content before each
     * write.
     */
    private Data data;

    public MapDataWriter(Context context) {
      this.context = context;
      this.data = new Data();
    }

    /**
     * Sets the delimiter on the shared Data object, so it applies to every later record.
     */
    public void setFieldDelimiter(String fieldDelimiter) {
      data.setFieldDelimiter(fieldDelimiter);
    }

    @Override
    public void writeArrayRecord(Object[] array) {
      writeContent(array, Data.ARRAY_RECORD);
    }
    @Override
    public void writeCsvRecord(String csv) {
      writeContent(csv, Data.CSV_RECORD);
    }

    public void writeHBaseRecord(HBaseRecord hbaseRecord) {
    }
    public void writeContent(Object content, int type) {
      data.setContent(content, type);
      try {
        context.write(data, NullWritable.get());
      } catch (Exception e) {
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0013,
          e);
      }
    }

    public void writeHiveRecord(HiveRecord record) {

    }

    /**
     * Returns the count kept by the shared Data object, which run reads once extraction has
     * finished.
     */
    public long getSkippedRows(){
      return data.getSkippedRows();
    }
  }
}
