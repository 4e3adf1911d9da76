/*
 * Links a task's record writer to a loader running in parallel. getRecordWriter starts a daemon
 * consumer thread, which instantiates the loader and calls load with an OutputFormatDataReader.
 * The writer it returns copies each record into a queue that holds at most 1000 records. The
 * reader takes from that queue until it meets the END marker, which close puts there before
 * joining the consumer. A loader failure is stored in loaderError and rethrown on the next write
 * or at close. getRecordWriter must be called before close, because close joins the thread it
 * starts.
 */
package org.apache.sqoop.job.mr;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.log4j.Logger;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.DataReader;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.LoaderContext;
import org.apache.sqoop.job.io.Data;
import org.apache.sqoop.model.MJob;
import org.apache.sqoop.submission.counter.SqoopCounters;
import org.apache.sqoop.utils.ClassUtils;

/**
 * Runs the job's loader in its own thread and feeds it, through a DataReader, the records that the
 * task writes. Rows that the loader reports as skipped move from the written to the skipped count.
 */
public class SqoopOutputFormatLoadExecutor {

  public static final Logger LOG = Logger.getLogger(SqoopOutputFormatLoadExecutor.class);

  /**
   * END is compared by identity, so no real record can end the stream, even one with equal
   * content.
   */
  private static final Data END = new Data();

  private final TaskAttemptContext context;

  /**
   * When the queue is full, the writer waits until the loader takes a record or finishes.
   */
  private final BlockingQueue<Data> queue = new ArrayBlockingQueue<Data>(1000);

  /**
   * This is volatile because the consumer thread sets it and the task thread reads it in hand.
   */
  private volatile boolean loaderDone;

  private volatile Throwable loaderError;

  /**
   * The loader sets this through setSkippedRows; close reads it only after the join.
   */
  private volatile long skippedRows;

  private Thread consumer;

  public SqoopOutputFormatLoadExecutor(TaskAttemptContext context) {
    this.context = context;
  }

  public RecordWriter<Data, NullWritable> getRecordWriter() {
    consumer = new Thread(new ConsumerThread(), "OutputFormatLoader-consumer");
    consumer.setDaemon(true);
    consumer.start();
    return new SqoopRecordWriter();
  }

  private void hand(Data data) throws InterruptedException {
    // hand retries the offer every 100 ms. Once the loader has finished, it returns without
    // queuing anything: checkLoader throws if the loader failed, and otherwise the record, or END,
    // is let go. This stops close from blocking forever on a full queue.
    while (!queue.offer(data, 100, TimeUnit.MILLISECONDS)) {
      if (loaderDone) {
        checkLoader();
        return;
      }
    }
  }

  private void checkLoader() {
    if (loaderError != null) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, loaderError);
    }
  }

  private class SqoopRecordWriter extends RecordWriter<Data, NullWritable> {

    @Override
    public void write(Data key, NullWritable value) throws InterruptedException {
      // A loader failure from earlier stops the write before any copy is made.
      checkLoader();
      // Each record gets a fresh Data because the mapper reuses one instance. Cloning the array
      // means later changes to the mapper's array miss the queued copy, but the element objects
      // are still shared.
      Data copy = new Data();
      copy.setFieldDelimiter(key.getFieldDelimiter());
      Object content = key.getContent(key.getType());
      copy.setContent(content instanceof Object[] ? ((Object[]) content).clone() : content, key.getType());
      hand(copy);
    }

    @Override
    public void close(TaskAttemptContext taskContext) throws IOException, InterruptedException {
      hand(END);
      // Joining after END means load has returned before the error check and the counter
      // adjustment.
      consumer.join();
      checkLoader();
      // For example, if the mapper counted 100 written and the loader reports 5 skipped,
      // ROWS_SKIPPED rises by 5 and ROWS_WRITTEN drops by 5, to 95.
      if (skippedRows > 0) {
        taskContext.getCounter(SqoopCounters.ROWS_SKIPPED).increment(skippedRows);
        taskContext.getCounter(SqoopCounters.ROWS_WRITTEN).increment(-skippedRows);
      }
    }
  }

  private class OutputFormatDataReader extends DataReader {

    /**
     * Once END has been seen, later reads return null at once instead of blocking on an empty
     * queue.
     */
    private boolean ended;

    private Data next() throws InterruptedException {
      if (ended) {
        return null;
      }
      // This blocks until the writer hands over a record or END.
      Data data = queue.take();
      if (data == END) {
        ended = true;
        return null;
      }
      return data;
    }

    @Override
    public Object[] readArrayRecord() throws InterruptedException {
      Data data = next();
      return data == null ? null : (Object[]) data.getContent(Data.ARRAY_RECORD);
    }

    @Override
    public String readCsvRecord() throws InterruptedException {
      Data data = next();
      return data == null ? null : (String) data.getContent(Data.CSV_RECORD);
    }

    @Override
    public void setSkippedRows(long skippedRows) {
      SqoopOutputFormatLoadExecutor.this.skippedRows = skippedRows;
    }
  }

  private class ConsumerThread implements Runnable {

    @Override
    public void run() {
      try {
        Configuration conf = context.getConfiguration();
        // The attempt id goes in unprefixed, to match the empty-prefix PrefixContext the loader is
        // given.
        conf.set("task.attempt", context.getTaskAttemptID().toString());
        Loader loader = (Loader) ClassUtils.instantiate(conf.get("loader.job.etl.loader"));
        Object connection;
        Object job;
        // The choice mirrors the partitioner's: IMPORT loads with the framework's configuration,
        // and other job types load with the connector's.
        if (ConfigurationUtils.getJobType(conf) == MJob.Type.IMPORT) {
          connection = ConfigurationUtils.getConfigFrameworkConnection(conf);
          job = ConfigurationUtils.getConfigFrameworkJob(conf);
        } else {
          connection = ConfigurationUtils.getConfigConnectorConnection(conf);
          job = ConfigurationUtils.getConfigConnectorJob(conf);
        }
        LoaderContext loaderContext = new LoaderContext(new PrefixContext(conf, ""),
            new OutputFormatDataReader(), ConfigurationUtils.getConnectorSchema(conf));
        loader.load(loaderContext, connection, job);
      } catch (Throwable t) {
        LOG.error("Error while loading data out of MR job.", t);
        loaderError = t;
      } finally {
        // This is set in finally, so it is true after both success and failure, which lets hand
        // stop retrying.
        loaderDone = true;
      }
    }
  }
}
