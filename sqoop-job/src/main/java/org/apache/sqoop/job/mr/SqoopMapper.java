/*
 * Runs one map task. run replaces Mapper's usual record loop: it instantiates the extractor class
 * from the configuration, picks the context and connection configuration by job type, and calls
 * extract once on the split's partition. The extractor pushes records through MapDataWriter, which
 * calls context.write for each one. When extract returns, the extractor's row counts are added to
 * the job counters. While extract runs, a single-thread scheduler runs ProgressRunnable every two
 * minutes, and it is shut down in finally on success or failure.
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
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.job.io.Data;
import org.apache.sqoop.schema.Schema;
import org.apache.sqoop.submission.counter.SqoopCounters;
import org.apache.sqoop.utils.ClassUtils;

/**
 * Runs the job's extractor on the task's split and hands each record on as a Data key: to the
 * output format's loader in a map-only job.
 */
public class SqoopMapper extends Mapper<SqoopSplit, NullWritable, Data, NullWritable> {
  public static final Logger LOG;

  static {
    // Logging is configured in the static block before the logger is fetched.
    ConfigurationUtils.configureLogging();
    LOG = Logger.getLogger(SqoopMapper.class);
  }

  /**
   * There is one executor per mapper instance, and run shuts it down, so a second call to run on
   * the same instance would have its scheduling rejected.
   */
  private final ScheduledExecutorService progressService = Executors.newSingleThreadScheduledExecutor();

  @Override
  public void run(Context context) throws IOException, InterruptedException {
    Configuration conf = context.getConfiguration();

    Extractor extractor = (Extractor) ClassUtils.instantiate(conf.get("loader.job.etl.extractor"));
    PrefixContext subContext;
    Object configConnection;
    Schema schema = ConfigurationUtils.getConnectorSchema(conf);
    String taskAttempt = String.valueOf(context.getTaskAttemptID());
    switch (ConfigurationUtils.getJobType(conf)) {
      // The attempt id is set under the same prefix that subContext is built with. EXPORT uses an
      // empty prefix, so there the key is plain task.attempt.
      case IMPORT:
        conf.set("loader.job.connector.context.task.attempt", taskAttempt);
        subContext = new PrefixContext(conf, "loader.job.connector.context.");
        configConnection = ConfigurationUtils.getConfigConnectorConnection(conf);
        break;
      case EXPORT:
        conf.set("task.attempt", taskAttempt);
        subContext = new PrefixContext(conf, "");
        configConnection = ConfigurationUtils.getConfigFrameworkConnection(conf);
        break;
      default:
        // Any other job type fails before the extractor runs.
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0023);
    }
    Object connectorJob = ConfigurationUtils.getConfigConnectorJob(conf);
    Object frameworkJob = ConfigurationUtils.getConfigFrameworkJob(conf);

    // This is valid without calling nextKeyValue, because SqoopRecordReader returns the split it
    // stored in initialize.
    SqoopSplit split = context.getCurrentKey();
    ExtractorContext extractorContext = new ExtractorContext(subContext, new MapDataWriter(context), schema);
    try {
      // The initial delay is 0, so the first run happens at once and then every two minutes until
      // shutdown.
      progressService.scheduleAtFixedRate(new ProgressRunnable(context), 0, 2, TimeUnit.MINUTES);
      extractor.extract(extractorContext, configConnection, connectorJob, frameworkJob, split.getPartition());

      // The counters are added only after extract returns normally; a failed extraction adds none.
      context.getCounter(SqoopCounters.ROWS_READ).increment(extractor.getRowsRead());
      context.getCounter(SqoopCounters.ROWS_SKIPPED).increment(extractor.getRowsSkipped());
      context.getCounter(SqoopCounters.ROWS_WRITTEN).increment(extractor.getRowsWritten());
    } catch (Exception e) {
      // Every failure from extraction or counting, including interruption, is rethrown as the
      // unchecked MAPRED_EXEC_0017.
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017, e);
    } finally {
      LOG.info("Stopping progress service");
      progressService.shutdown();
      // A progress run in flight gets up to five seconds to finish before shutdownNow interrupts
      // it.
      if (!progressService.awaitTermination(5, TimeUnit.SECONDS)) {
        LOG.info("Stopping progress service with shutdownNow");
        progressService.shutdownNow();
      }
    }
  }

  /**
   * Writes array, text and HBase records; one Data instance is reused, as the output side copies it.
   */
  public class MapDataWriter extends DataWriter {
    private final Context context;
    /**
     * A delimiter set through setFieldDelimiter stays on this shared Data object for every later
     * record.
     */
    private final Data data = new Data();

    public MapDataWriter(Context context) {
      this.context = context;
    }

    @Override
    public void setFieldDelimiter(String fieldDelimiter) {
      data.setFieldDelimiter(fieldDelimiter);
    }

    @Override
    public void writeArrayRecord(Object[] array) {
      writeContent(array, Data.ARRAY_RECORD);
    }

    /** An HBase put-list loader reads {table index, row key, record}. */
    @Override
    public void writeHBaseRecord(HBaseRecord hbaseRecord) {
      // The HBase record is wrapped as an ordinary array record, so it passes through the same
      // writeContent path as arrays.
      writeArrayRecord(new Object[] {hbaseRecord.getTableIndex(), hbaseRecord.getRowKey(), hbaseRecord});
    }

    @Override
    public void writeCsvRecord(String csv) {
      writeContent(csv, Data.CSV_RECORD);
    }

    @Override
    public void writeContent(Object content, int type) {
      data.setContent(content, type);
      try {
        // A write failure becomes the unchecked MAPRED_EXEC_0013, so the extractor's write calls
        // need no checked exception handling.
        context.write(data, NullWritable.get());
      } catch (Exception e) {
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0013, e);
      }
    }
  }
}
