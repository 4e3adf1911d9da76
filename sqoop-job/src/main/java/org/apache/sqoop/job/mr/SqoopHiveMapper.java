/*
 * Runs a configured Extractor over the task's split and turns each Hive record it produces into a
 * pair of protobuf byte arrays: the key holds the partition fields and the value holds the column
 * values. run picks the sub-context and connection configuration by job type, starts a progress
 * reporter, runs the extraction, copies the extractor's row counters into job counters, then stops
 * the reporter. MapDataWriter is the sink given to the extractor, and writeHiveRecord is the only
 * method in it that emits output.
 */
package org.apache.sqoop.job.mr;

import com.google.protobuf.ByteString;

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
import org.apache.sqoop.etl.io.HiveData;
import org.apache.sqoop.etl.io.HiveDataBuf;
import org.apache.sqoop.etl.io.HiveRecord;
import org.apache.sqoop.etl.io.PData;
import org.apache.sqoop.etl.io.PDataBuf;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.apache.sqoop.schema.Schema;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.submission.counter.SqoopCounters;
import org.apache.sqoop.utils.ClassUtils;

public class SqoopHiveMapper extends
		Mapper<SqoopSplit, NullWritable, LoaderImmutableBytesWritable, LoaderImmutableBytesWritable> {
	public static final Logger LOG;
	static {
		ConfigurationUtils.configureLogging();
		LOG = Logger.getLogger(SqoopHiveMapper.class);
	}

	/**
	 * One thread per mapper instance; run shuts it down in finally, so each instance can run only
	 * once.
	 */
	private final ScheduledExecutorService progressService = Executors
			.newSingleThreadScheduledExecutor();

	@Override
	public void run(Context context) throws IOException, InterruptedException {
		Configuration conf = context.getConfiguration();

		String extractorName = conf.get("loader.job.etl.extractor");
		// The extractor class name comes from the job configuration and is instantiated by name.
		Extractor extractor = (Extractor) ClassUtils.instantiate(extractorName);

		PrefixContext subContext = null;
		Object configConnection = null;
		Object connectorJob = null;
		Object frameworkJob = null;
		Schema schema = ConfigurationUtils.getConnectorSchema(conf);
		String taskAttempt = String.valueOf(context.getTaskAttemptID());
		// IMPORT stores the attempt id under the connector prefix that the PrefixContext reads
		// through; EXPORT stores it unprefixed and reads the whole configuration. Any other type
		// fails.
		switch (ConfigurationUtils.getJobType(conf)) {
		case IMPORT:
			conf.set("loader.job.connector.context.task.attempt",
					taskAttempt);
			subContext = new PrefixContext(conf,
					"loader.job.connector.context.");
			configConnection = ConfigurationUtils
					.getConfigConnectorConnection(conf);
			break;
		case EXPORT:
			conf.set("task.attempt", taskAttempt);
			subContext = new PrefixContext(conf, "");
			configConnection = ConfigurationUtils
					.getConfigFrameworkConnection(conf);
			break;
		default:
			throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0023);
		}

		connectorJob = ConfigurationUtils.getConfigConnectorJob(conf);
		frameworkJob = ConfigurationUtils.getConfigFrameworkJob(conf);

		SqoopSplit split = context.getCurrentKey();
		ExtractorContext extractorContext = new ExtractorContext(subContext,
				new MapDataWriter(context), schema);
		try {
			LOG.info("Starting progress service");
			// Runs at once, then every two minutes until the service is shut down.
			this.progressService.scheduleAtFixedRate(new ProgressRunnable(
					context), 0L, 2L, TimeUnit.MINUTES);
			extractor.extract(extractorContext, configConnection, connectorJob,
					frameworkJob, split.getPartition());

			// Counters are added only when extract returns normally.
			context.getCounter(SqoopCounters.ROWS_READ).increment(
					extractor.getRowsRead());
			context.getCounter(SqoopCounters.ROWS_SKIPPED).increment(
					extractor.getRowsSkipped());
			context.getCounter(SqoopCounters.ROWS_WRITTEN).increment(
					extractor.getRowsWritten());
		} catch (Exception e) {
			// Any failure, including a SqoopException from MapDataWriter, is wrapped again as
			// MAPRED_EXEC_0017.
			throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017,
					e);
		} finally {
			LOG.info("Stopping progress service");
			this.progressService.shutdown();
			// Waits up to five seconds for a running report, then interrupts it.
			if (!this.progressService.awaitTermination(5L, TimeUnit.SECONDS)) {
				LOG.info("Stopping progress service with shutdownNow");
				this.progressService.shutdownNow();
			}
		}
	}

	/**
	 * Extractor sink that emits only Hive records; the other write methods discard their input.
	 */
	public class MapDataWriter extends DataWriter {
		private Mapper.Context context;
		private SqoopField outField = new SqoopField();

		public MapDataWriter(Mapper.Context context) {
			this.context = context;
		}

		public void setFieldDelimiter(String fieldDelimiter) {
		}

		@Override
		public void writeArrayRecord(Object[] array) {
		}

		@Override
		public void writeCsvRecord(String csv) {
		}

		public void writeHBaseRecord(HBaseRecord hbaseRecord) {
		}

		public void writeContent(Object content, int type) {
		}

		public void writeHiveRecord(HiveRecord hiveRecord) {

			HiveData hiveData = hiveRecord.getHiveData();
			// Content must be an Object[] whose elements are byte[]; each is copied into a
			// ByteString in column order.
			Object[] values = (Object[]) hiveData.getContent();

			HiveDataBuf.HiveDataInfo.Builder dataBuilder = HiveDataBuf.HiveDataInfo
					.newBuilder();
			for (int i = 0; i < values.length; i++) {
				dataBuilder.addColumnValue(ByteString
						.copyFrom((byte[]) values[i]));
			}

			PData pdata = hiveRecord.getpData();
			PDataBuf.PDataInfo.Builder pbuilder = PDataBuf.PDataInfo
					.newBuilder();
			pbuilder.setPartitionFields(pdata.getContent());

			// The key carries only the partition fields, so the partitioner's hash groups records
			// by partition value.
			LoaderImmutableBytesWritable lb = new LoaderImmutableBytesWritable(
					pbuilder.build().toByteArray());
			LoaderImmutableBytesWritable lbdata = new LoaderImmutableBytesWritable(
					dataBuilder.build().toByteArray());

			try {
				this.context.write(lb, lbdata);
			} catch (Exception e) {
				// Write failures, including InterruptedException, surface as MAPRED_EXEC_0013.
				throw new SqoopException(
						MapreduceExecutionError.MAPRED_EXEC_0013, e);
			}
		}
	}
}
