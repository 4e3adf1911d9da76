/*
 * Runs one map task that extracts the rows of a single split and writes them out keyed by a
 * partition path. run reads the FROM and TO schemas from the job configuration, builds a Matcher
 * from them, and creates the extractor and both intermediate data formats from class names in the
 * configuration. It then copies several job-level settings under the
 * "org.apache.sqoop.job.connector.from.context." prefix, so that the PrefixContext given to the
 * extractor can see them. For direct schemas, the inner DirectDataWriter turns each extracted
 * String[] row into a "name=value/..." key, and a scheduled task reports progress while extraction
 * runs.
 */
package org.apache.sqoop.job.mr;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.log4j.Logger;
import org.apache.sqoop.common.Direction;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.connector.common.SchemaUtil;
import org.apache.sqoop.connector.idf.IntermediateDataFormat;
import org.apache.sqoop.connector.matcher.Matcher;
import org.apache.sqoop.connector.matcher.MatcherFactory;
import org.apache.sqoop.error.code.MRExecutionError;
import org.apache.sqoop.etl.io.DataWriter;
import org.apache.sqoop.etl.io.StringArrayWritable;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.schema.Schema;
import org.apache.sqoop.schema.type.Column;
import org.apache.sqoop.submission.counter.SqoopCounters;
import org.apache.sqoop.utils.ClassUtils;

/**
 * 使用配置中指定的提取器从数据源中检索数据。
 */
public class SqoopMapperReducer
        extends
        Mapper<SqoopSplit, NullWritable, Text, StringArrayWritable> {

    /**
     * Assigned in the static block only after configureLogging has run, so the logger is obtained
     * once logging is configured.
     */
    public static final Logger LOG;
    static {
        MRConfigurationUtils.configureLogging();
        LOG = Logger.getLogger(SqoopMapperReducer.class);
    }

    /**
     * A single thread per mapper instance; run shuts it down in its finally block.
     */
    private final ScheduledExecutorService progressService = Executors.newSingleThreadScheduledExecutor();
    private IntermediateDataFormat<Object> fromIDF = null;
    private IntermediateDataFormat<Object> toIDF = null;
    /**
     * Set in run before DirectDataWriter is constructed, because the writer reads the TO schema
     * from it.
     */
    private Matcher matcher;

    //自定义DataWriter
    private class DirectDataWriter extends DataWriter {

        private Context context;
        /**
         * The key and value objects are reused for every row; each write replaces their contents.
         */
        private Text partition = new Text();
        private StringArrayWritable row = new StringArrayWritable();
        /**
         * For each partition column, in TO schema order, this holds the index of its value in the
         * incoming row array.
         */
        private int[] partitionsIdx;
        private int partitionCount = 0;
        private String[] partitionNames;

        /**
         * Makes two passes over the TO columns: the first counts partition columns to size the
         * arrays, the second fills them. For example, columns [id, dt(partition),
         * region(partition)] with no index mapping give partitionsIdx {1, 2} and partitionNames
         * {dt, region}.
         */
        public DirectDataWriter(Context context, Matcher matcher) {
            this.context = context;

            Schema schema = matcher.getToSchema();
            for (Column column : schema.getColumnsArray()) {
                if (column.isPartitionColumn()) {
                    partitionCount++;
                }
            }

            partitionsIdx = new int[partitionCount];
            partitionNames = new String[partitionCount];
            int i=0;
            int pIdx=0;
            Map<Integer, Integer> toValueIdx2FromValueIdx = schema.getToValueIdx2FromValueIdx();
            for (Column column : schema.getColumnsArray()) {
                if (column.isPartitionColumn()) {
                    if (toValueIdx2FromValueIdx != null && !toValueIdx2FromValueIdx.isEmpty()) {
                        // When the schema supplies a mapping, the row index is found through the
                        // column's value index rather than its position.
                        partitionsIdx[pIdx] = toValueIdx2FromValueIdx.get(column.getValueIndex());
                    } else {
                        partitionsIdx[pIdx] = i;
                    }
                    partitionNames[pIdx] = column.getName();
                    pIdx++;
                }
                // Counts every column, not only partition columns, so that i is the column's
                // position in the TO schema.
                i++;
            }

        }

        @Override
        public void writeArrayRecord(Object[] array) {

            // The extractor must pass a String[]; this cast sits outside the try below.
            String[] strArray = (String[]) array;

            try {
                // Builds the key in column order. With names {dt, region}, indexes {1, 2} and row
                // ["7", "a", "eu"], the key is "dt=a/region=eu". When there are no partition
                // columns, the loop is skipped and the row is written with an empty key.
                String partitionStr = "";
                for (int i = 0; i < partitionCount; i++) {
                    int idx = partitionsIdx[i];
                    // 分区字段缺失或为空时丢弃该行
                    if (strArray != null && idx < strArray.length && !StringUtils.isEmpty(strArray[idx])) {
                        if (i > 0) {
                            partitionStr += "/";
                        }
                        partitionStr += partitionNames[i] + "=" + strArray[idx];
                    } else {
                        // A row with a missing, null or empty partition value is dropped without
                        // being written or counted.
                        return;
                    }
                }
                partition.set(partitionStr);
                row.set(strArray);
                context.write(partition, row);
            } catch (RuntimeException | IOException | InterruptedException e) {
                // I/O, interrupt and runtime failures from the write surface as SqoopException
                // MAPRED_EXEC_0013.
                throw new SqoopException(MRExecutionError.MAPRED_EXEC_0013, e);
            }
        }

        @Override
        public void writeRecord(Object obj) {
            // Single-object records are ignored; only writeArrayRecord produces output.
            return;
        }

        @Override
        public void writeStringRecord(String text) {
            // Text records are ignored as well.
            return;
        }

    }


    //处理实际数据
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    public void run(Context context) throws IOException, InterruptedException {

        // The conf.set calls below change this same Configuration object, which the PrefixContext
        // built later reads.
        Configuration conf = context.getConfiguration();

        //获取抽取器类名
        String extractorName = conf.get("org.apache.sqoop.job.etl.extractor");
        //实例化抽取器类
        Extractor extractor = (Extractor) ClassUtils.instantiate(extractorName);

        //获取连接器schema
        Schema fromSchema = MRConfigurationUtils.getConnectorSchema(Direction.FROM, conf);
        Schema toSchema = MRConfigurationUtils.getConnectorSchema(Direction.TO, conf);

        matcher = MatcherFactory.getMatcher(fromSchema, toSchema);

        // 实例化中间数据格式并设置schema
        String fromIDFClass = conf.get("org.apache.sqoop.execution.from.intermediate.format");
        // The configured class must implement IntermediateDataFormat; each format receives the
        // matcher's schema for its side.
        fromIDF = (IntermediateDataFormat<Object>) ClassUtils.instantiate(fromIDFClass);
        LOG.info("fromIDF:" + fromIDF.getClass());
        fromIDF.setSchema(matcher.getFromSchema());

        String toIDFClass = conf.get("org.apache.sqoop.execution.to.intermediate.format");
        toIDF = (IntermediateDataFormat<Object>) ClassUtils.instantiate(toIDFClass);
        LOG.info("toIDF:" + toIDF.getClass());
        toIDF.setSchema(matcher.getToSchema());

        String errorRecordNum = conf.get("org.apache.sqoop.job.etl.max.error.record.count");
        if (!StringUtils.isEmpty(errorRecordNum)) {
            // The value is copied only when it is set and non-empty; otherwise the prefixed key is
            // left as it is.
            conf.set("org.apache.sqoop.job.connector.from.context.org.apache.sqoop.job.etl.max.error.record.count",
                    errorRecordNum);
        }

        String jobName = context.getJobName();
        // For example, the job name "Sqoop: load1" stores "load1". Names without that prefix are
        // not copied.
        if (StringUtils.isNotEmpty(jobName) && jobName.startsWith("Sqoop: ")) {
            conf.set("org.apache.sqoop.job.connector.from.context.etl.job.name",
                    StringUtils.substringAfter(jobName, "Sqoop: "));
        }

        if (null != context.getTaskAttemptID()) {
            conf.set("org.apache.sqoop.job.connector.from.context.org.apache.sqoop.job.etl.task.attempt",
                    String.valueOf(context.getTaskAttemptID()));
        }

        if (!StringUtils.isEmpty(conf.get("org.apache.sqoop.job.etl.dirty.data.dir"))) {
            conf.set("org.apache.sqoop.job.connector.from.context.org.apache.sqoop.job.etl.dirty.data.dir",
                    conf.get("org.apache.sqoop.job.etl.dirty.data.dir"));
        }

        //配置是否启用用户模拟功能
        boolean blDoAs = context.getConfiguration()
                .getBoolean("org.apache.sqoop.security.authentication.enable.doAs", false);
        // Unlike the settings above, this is always written, defaulting to false when the source
        // key is absent.
        conf.setBoolean("org.apache.sqoop.job.connector.from.context.org.apache.sqoop.security.authentication.enable.doAs",
                blDoAs);

        //创建带前缀的子上下文
        PrefixContext subContext = new PrefixContext(conf, "org.apache.sqoop.job.connector.from.context.");
        Object fromConfig = MRConfigurationUtils.getConnectorLinkConfig(Direction.FROM, conf);
        Object fromJob = MRConfigurationUtils.getConnectorJobConfig(Direction.FROM, conf);

        // The split's partition is what the extractor reads below.
        SqoopSplit split = context.getCurrentKey();


        subContext.getConfiguration().set("org.apache.sqoop.job.connector.from.context.org.apache.sqoop.job.kerberos.enabled",
                conf.get("org.apache.sqoop.job.kerberos.enabled"));

        //判断toSchema和fromSchema都为Filetype
        if (SchemaUtil.isFileToFileSchemas(matcher)) {
            // Only file-to-file transfers honour keep.directory.structure, which defaults to
            // "false"; every other pairing forces it to "false".
            subContext.getConfiguration().set("org.apache.sqoop.job.connector.from.context.keep.directory.structure", conf.get("keep.directory.structure", "false"));
        } else {
            subContext.getConfiguration().set("org.apache.sqoop.job.connector.from.context.keep.directory.structure", "false");
        }

        // 直连schema时使用DirectDataWriter
        ExtractorContext extractorContext = null;
        // The DirectDataWriter is created only when the schemas are direct; otherwise
        // extractorContext stays null.
        if (SchemaUtil.isDirectSchemas(matcher)) {
            extractorContext = new ExtractorContext(subContext, new DirectDataWriter(context, matcher), matcher.getFromSchema(),
                    conf.get("org.apache.sqoop.job.submission.user"));
        }

        try {
            //开启进度服务
            LOG.info("Starting progress service");
            // Progress is first reported immediately and then every two minutes while extraction
            // runs.
            progressService.scheduleAtFixedRate(new SqoopProgressRunnable(context), 0, 2, TimeUnit.MINUTES);

            LOG.info("Running extractor class " + extractorName);

            extractor.extract(extractorContext, fromConfig, fromJob, split.getPartition());

            LOG.info("Extractor has finished");

            // The rows-read counter is increased only after extract returns normally.
            context.getCounter(SqoopCounters.ROWS_READ).increment(extractor.getRowsRead());
        } catch (Exception e) {
            //捕获到相关错误信息，抛出SqoopException
            throw new SqoopException(MRExecutionError.MAPRED_EXEC_0017, e);
        } finally {
            LOG.info("Stopping progress service");
            //关闭进度服务
            progressService.shutdown();
            // Waits up to five seconds for a running progress report to finish, then interrupts it
            // with shutdownNow.
            if (!progressService.awaitTermination(5, TimeUnit.SECONDS)) {
                LOG.info("Stopping progress service with shutdownNow");
                progressService.shutdownNow();
            }
        }
    }
}
