/*
 * Builds and submits one Hadoop MapReduce job for a named repository job. submit looks up the job,
 * its link and its connector, then starts a fresh JobConf from the prefixed settings. It adds the
 * job keys, the four serialized configurations and the step parameters, lets prepareImport or
 * prepareExport pick the classes, lets the connector adjust the result, and hands it to JobClient.
 * describe reuses the same lookup and configuration conversion without submitting. The job id is
 * the submission time in milliseconds; it is shared by the conf, the export output folder, the
 * bulk-load folder and the returned provider.
 */
package org.apache.sqoop.submission.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapreduce.Job;
import org.apache.sqoop.common.ImmutableContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.connector.ConnectorManager;
import org.apache.sqoop.connector.spi.SqoopConnector;
import org.apache.sqoop.framework.configuration.ConnectionConfiguration;
import org.apache.sqoop.framework.configuration.ExportJobConfiguration;
import org.apache.sqoop.framework.configuration.ImportJobConfiguration;
import org.apache.sqoop.framework.configuration.StorageType;
import org.apache.sqoop.job.etl.Describer;
import org.apache.sqoop.job.etl.ExtractorType;
import org.apache.sqoop.job.etl.HBase.HBaseExportExtractor;
import org.apache.sqoop.job.etl.HBase.HBaseExportPartitioner;
import org.apache.sqoop.job.etl.HBase.HBasePutlistImportLoader;
import org.apache.sqoop.job.etl.Hdfs.HdfsExportExtractor;
import org.apache.sqoop.job.etl.Hdfs.HdfsExportPartitioner;
import org.apache.sqoop.job.etl.Hdfs.HdfsSequenceImportLoader;
import org.apache.sqoop.job.etl.Hive.HiveTextImportLoader;
import org.apache.sqoop.job.etl.hcat.HCatExportExtractor;
import org.apache.sqoop.job.etl.hcat.HCatExportPartitioner;
import org.apache.sqoop.job.io.Data;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.apache.sqoop.job.mr.SqoopBinaryOutputFormat;
import org.apache.sqoop.job.mr.SqoopClickHouseMapper;
import org.apache.sqoop.job.mr.SqoopClickHouseOutputFormat;
import org.apache.sqoop.job.mr.SqoopClickHouseReducer;
import org.apache.sqoop.job.mr.SqoopHBaseMapper;
import org.apache.sqoop.job.mr.SqoopHBaseReducer;
import org.apache.sqoop.job.mr.SqoopHiveHashPartitioner;
import org.apache.sqoop.job.mr.SqoopHiveMapper;
import org.apache.sqoop.job.mr.SqoopHiveOutputFormat;
import org.apache.sqoop.job.mr.SqoopHiveReducer;
import org.apache.sqoop.job.mr.SqoopInputFormat;
import org.apache.sqoop.job.mr.SqoopMapper;
import org.apache.sqoop.job.mr.hbase.SqoopHBaseOutputFormat;
import org.apache.sqoop.model.ConfigUtils;
import org.apache.sqoop.model.MConfig;
import org.apache.sqoop.model.MJob;
import org.apache.sqoop.model.MLink;
import org.apache.sqoop.model.MSubmission;
import org.apache.sqoop.repository.Repository;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.transformation.TransEngine;
import org.apache.sqoop.utils.file.split.SplitType;
import org.json.simple.JSONAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Submits a job of the repository to Hadoop MapReduce. It puts into the job's configuration the
 * job's type, id and name, its link's and its own configurations, its transformation and the
 * steps' settings (under the keys that the job's classes read), chooses partitioner, extractor,
 * mapper, reducer, output format and loader by the job's type and storage (or source) type, and
 * submits it: to the local job runner, unless the settings (org.apache.sqoop.hadoop.* = Hadoop
 * keys) name another framework such as YARN.
 */
public class MapreduceSubmissionEngine {

  private static final Logger LOG = LoggerFactory.getLogger(MapreduceSubmissionEngine.class);

  /** Settings with this prefix go into every job's configuration, without it. */
  public static final String HADOOP_PREFIX = "org.apache.sqoop.hadoop.";

  /**
   * Namespace shared by the transformation key, the two output delimiter keys and the
   * keep-directory-structure default, so these land under one common prefix.
   */
  private static final String CONTEXT = "loader.job.connector.context.";

  /** The conf keys that take the steps' settings. */
  private static final Map<TransParametersKey, String> PARAMETER_KEYS = new EnumMap<TransParametersKey, String>(TransParametersKey.class);

  static {
    // submit fills each key in this map from the matching step parameter through
    // setStepParameters; parameters without an entry are never copied. prepareBulkLoad splits this
    // table-name value on ";" and uses only the first name.
    PARAMETER_KEYS.put(TransParametersKey.HBASE_TABLE_NAMES, "loader.job.hbase.table.name");
    PARAMETER_KEYS.put(TransParametersKey.HBASE_FAMILY_LIST, "loader.job.hbase.families.name.key");
    PARAMETER_KEYS.put(TransParametersKey.HBASE_COLUMN_LIST, "loader.job.hbase.columns.name.key");
    // prepareImport checks this key to choose between the Hive text loader and the Hive reduce
    // path, so setStepParameters has to run before prepareImport.
    PARAMETER_KEYS.put(TransParametersKey.HIVE_FILE_STORAGE_FORMAT, "loader.job.hive.file.storage.format");
    PARAMETER_KEYS.put(TransParametersKey.HIVE_FILE_COMPRESSION_FORMAT, "loader.job.hive.file.compression.format");
    PARAMETER_KEYS.put(TransParametersKey.HIVE_IS_PARTITION, "loader.job.hive.is.partition");
    PARAMETER_KEYS.put(TransParametersKey.HIVE_ORC_ROW_TYPE_STRING, "loader.job.hive.orc.type.string");
    PARAMETER_KEYS.put(TransParametersKey.HIVE_ORC_FILE_VERSION, "loader.job.hive.orc.file.version");
    PARAMETER_KEYS.put(TransParametersKey.HIVE_BYTES_HANDLE, "loader.job.hive.bytes.handle");
    PARAMETER_KEYS.put(TransParametersKey.HIVE_FIELDS_DATATYPE_LIST, "loader.job.hive.fields.DataType.List");
    PARAMETER_KEYS.put(TransParametersKey.HIVE_DATATYPE_PARAM_JSON, "loader.job.hive.fields.DataType.params");
    // Unlike the other keys, both delimiters go under the CONTEXT prefix.
    PARAMETER_KEYS.put(TransParametersKey.OUTPUT_FIELD_DELIMITER, CONTEXT + "org.apache.loader.trans.output.field_delimiter");
    PARAMETER_KEYS.put(TransParametersKey.OUTPUT_LINE_DELIMITER, CONTEXT + "org.apache.loader.trans.output.line_delimiter");
    PARAMETER_KEYS.put(TransParametersKey.CLICKHOUSE_DATABASE_NAME, "loader.job.clickhouse.database.name");
    PARAMETER_KEYS.put(TransParametersKey.CLICKHOUSE_TABLE_NAME, "loader.job.clickhouse.table.name");
    PARAMETER_KEYS.put(TransParametersKey.CLICKHOUSE_COLUMN_LIST, "loader.job.clickhouse.column.list");
    PARAMETER_KEYS.put(TransParametersKey.RDB_COLUMN_LIST, "loader.job.rdb.column.list");
  }

  private final Repository repository;

  /**
   * Every entry whose key starts with HADOOP_PREFIX is copied into each job's configuration; other
   * entries are ignored by submit.
   */
  private final ImmutableContext settings;

  public MapreduceSubmissionEngine(Repository repository, ImmutableContext settings) {
    this.repository = repository;
    this.settings = settings;
  }

  /** The job's source and target, as its connector's describer tells them. */
  public String[] describe(String jobName) {
    // getJob throws MAPREDUCE_0001 when the job or its link is missing, so the connector lookup
    // below always finds a link.
    MJob job = getJob(jobName);
    SqoopConnector connector = getConnector(job);
    Describer describer = connector.getDescriber();
    // The connector's job configuration class depends on the job type, and the framework one is
    // the import or export class, so both objects match what submit serializes.
    Object connectorJob = ConfigUtils.fromConfigs(job.getConnectorJobConfig().getConfigs(),
        connector.getJobConfigurationClass(job.getType()));
    Object frameworkJob = ConfigUtils.fromConfigs(job.getFrameworkJobConfig().getConfigs(), frameworkJobClass(job));
    // Index 0 is the source and index 1 is the target; JobRunner prints them in that order.
    return new String[] {
        describer.getInputSource(job.getType(), connectorJob, frameworkJob, job.getTransformation()),
        describer.getOutputTarget(job.getType(), connectorJob, frameworkJob, job.getTransformation())};
  }

  /**
   * Submits the job; the submission learns whether the job has a reduce phase.
   */
  public MapreduceJobProvider submit(String jobName, MSubmission submission) {
    // getJob has just checked that this link exists.
    MJob job = getJob(jobName);
    MLink link = repository.getLink(job.getLinkName());
    SqoopConnector connector = getConnector(job);
    // The current time in milliseconds becomes JOB_ID, the suffix of the export and bulk-load
    // output folders, and the id held by the provider.
    long jobId = System.currentTimeMillis();

    JobConf conf = new JobConf();
    for (Map.Entry<String, String> setting : settings) {
      if (setting.getKey().startsWith(HADOOP_PREFIX)) {
        conf.set(setting.getKey().substring(HADOOP_PREFIX.length()), setting.getValue());
      }
    }
    conf.set(ConfigurationUtils.JOB_TYPE, job.getType().name());
    conf.setLong(ConfigurationUtils.JOB_ID, jobId);
    conf.set(ConfigurationUtils.JOB_NAME, jobName);
    conf.set(CONTEXT + "org.apache.sqoop.job.trans", job.getTransformation());
    ConfigurationUtils.setConfig(conf, ConfigurationUtils.CONNECTOR_CONNECTION, connector.getLinkConfigurationClass(),
        link.getConnectorLinkConfig().getConfigs());
    ConfigurationUtils.setConfig(conf, ConfigurationUtils.CONNECTOR_JOB, connector.getJobConfigurationClass(job.getType()),
        job.getConnectorJobConfig().getConfigs());
    // The framework connection is serialized from an empty config list, so only the class defaults
    // are stored.
    ConfigurationUtils.setConfig(conf, ConfigurationUtils.FRAMEWORK_CONNECTION, ConnectionConfiguration.class,
        new ArrayList<MConfig>());
    ConfigurationUtils.setConfig(conf, ConfigurationUtils.FRAMEWORK_JOB, frameworkJobClass(job),
        job.getFrameworkJobConfig().getConfigs());
    // Must precede prepareImport and prepareBulkLoad, which read the Hive storage-format and HBase
    // table-name keys that this call fills.
    setStepParameters(conf, job.getTransformation());

    try {
      // Job.getInstance copies conf, so every later change goes through mrJob.getConfiguration()
      // and is not seen by conf.
      Job mrJob = Job.getInstance(conf, "Sqoop: " + jobName);
      mrJob.setInputFormatClass(SqoopInputFormat.class);
      // Rebuilt from the stored configs; the cast below matches frameworkJobClass, which returns
      // the import class only for IMPORT.
      Object frameworkJob = ConfigUtils.fromConfigs(job.getFrameworkJobConfig().getConfigs(), frameworkJobClass(job));
      if (MJob.Type.IMPORT.equals(job.getType())) {
        prepareImport(mrJob, connector, (ImportJobConfiguration) frameworkJob);
      } else {
        prepareExport(mrJob, connector, (ExportJobConfiguration) frameworkJob, jobId);
      }
      // Runs after the engine's own choices, so the connector can override any key set so far.
      connector.configureJob(job.getType(), ConfigUtils.fromConfigs(job.getConnectorJobConfig().getConfigs(),
          connector.getJobConfigurationClass(job.getType())), mrJob.getConfiguration());
      // The reduce count is 0 only on mapOnly paths. Hive with a storage format and ClickHouse use
      // one reducer per extractor, and bulk load takes its count from configureIncrementalLoad.
      submission.setMapPhaseOnly(mrJob.getNumReduceTasks() == 0);
      // The old JobClient API needs a JobConf. The two flags make it run the new-API mapper and
      // reducer classes set on mrJob.
      JobConf submitted = new JobConf(mrJob.getConfiguration());
      submitted.setUseNewMapper(true);
      submitted.setUseNewReducer(true);
      RunningJob runningJob = new JobClient(submitted).submitJob(submitted);
      LOG.info("Job {} submitted as {}", jobName, runningJob.getID());
      return new MapreduceJobProvider(jobId, runningJob);
    } catch (IOException e) {
      // Only IOException is wrapped here; SqoopExceptions from the prepare methods and the
      // connector pass through unchanged.
      throw new SqoopException(MapreduceSubmissionError.MAPREDUCE_0002, jobName, e);
    }
  }

  private void prepareImport(Job mrJob, SqoopConnector connector, ImportJobConfiguration frameworkJob) throws IOException {
    org.apache.hadoop.conf.Configuration conf = mrJob.getConfiguration();
    // One value drives both the map count (EXTRACTOR_VALUE) and, for Hive with a storage format
    // and ClickHouse, the reducer count. For example, 4 extractors give 4 maps and 4 reducers.
    int extractors = extractors(frameworkJob.throttling.extractors);
    // setClass throws MAPREDUCE_0003 when the connector has no partitioner or extractor.
    setClass(conf, SqoopInputFormat.PARTITIONER, connector.getPartitioner());
    setClass(conf, "loader.job.etl.extractor", connector.getExtractor());
    // A null output directory becomes empty, which prepareBulkLoad treats as blank and replaces
    // with its temporary folder.
    conf.set("mapreduce.output.fileoutputformat.outputdir", StringUtils.defaultString(frameworkJob.output.outputDirectory));
    // Defaults to false only when no earlier setting, such as a prefixed one, already gave a
    // value.
    if (conf.get(CONTEXT + "loader.job.keep.directory.structure") == null) {
      conf.set(CONTEXT + "loader.job.keep.directory.structure", "false");
    }
    if (frameworkJob.output.compression != null) {
      conf.set("loader.job.mr.output.codec", frameworkJob.output.compression.getValue(frameworkJob.output.compression.name()));
    }
    // A job without a storage type is imported as HDFS.
    StorageType storageType = frameworkJob.output.storageType == null ? StorageType.HDFS : frameworkJob.output.storageType;
    switch (storageType) {
      case HDFS:
      case HBASE_PUTLIST:
        // HDFS and HBASE_PUTLIST differ only in the loader class; both are map-only.
        conf.set("loader.job.etl.loader", (StorageType.HDFS.equals(storageType)
            ? HdfsSequenceImportLoader.class : HBasePutlistImportLoader.class).getName());
        mapOnly(mrJob);
        break;
      case HIVE:
        if (conf.get("loader.job.hive.file.storage.format") == null) {
          // No HiveOutput step: the rows are text lines, which the Hive text loader writes.
          conf.set("loader.job.etl.loader", HiveTextImportLoader.class.getName());
          mapOnly(mrJob);
          break;
        }
        // A Hive storage format was given, so rows are hashed across reducers, one per extractor,
        // and written by the Hive output format.
        mrJob.setMapperClass(SqoopHiveMapper.class);
        mrJob.setMapOutputKeyClass(LoaderImmutableBytesWritable.class);
        mrJob.setMapOutputValueClass(LoaderImmutableBytesWritable.class);
        mrJob.setPartitionerClass(SqoopHiveHashPartitioner.class);
        mrJob.setReducerClass(SqoopHiveReducer.class);
        mrJob.setOutputKeyClass(LoaderImmutableBytesWritable.class);
        mrJob.setOutputValueClass(LoaderImmutableBytesWritable.class);
        mrJob.setOutputFormatClass(SqoopHiveOutputFormat.class);
        mrJob.setNumReduceTasks(extractors);
        break;
      case HBASE_BULKLOAD:
        // No reducer count is set here; prepareBulkLoad reads the output directory set above and
        // sets the count through configureIncrementalLoad.
        mrJob.setMapperClass(SqoopHBaseMapper.class);
        mrJob.setMapOutputKeyClass(ImmutableBytesWritable.class);
        mrJob.setMapOutputValueClass(ImmutableBytesWritable.class);
        prepareBulkLoad(mrJob);
        mrJob.setReducerClass(SqoopHBaseReducer.class);
        mrJob.setOutputFormatClass(SqoopHBaseOutputFormat.class);
        break;
      case CLICKHOUSE:
        // Map output is Data keys with NullWritable values, reduced by one reducer per extractor
        // into the ClickHouse output format.
        mrJob.setMapperClass(SqoopClickHouseMapper.class);
        mrJob.setMapOutputKeyClass(Data.class);
        mrJob.setMapOutputValueClass(NullWritable.class);
        mrJob.setReducerClass(SqoopClickHouseReducer.class);
        mrJob.setOutputKeyClass(Data.class);
        mrJob.setOutputValueClass(NullWritable.class);
        mrJob.setOutputFormatClass(SqoopClickHouseOutputFormat.class);
        mrJob.setNumReduceTasks(extractors);
        break;
      // Covers any storage type without a case above, naming it in MAPREDUCE_0003.
      default:
        throw new SqoopException(MapreduceSubmissionError.MAPREDUCE_0003, storageType.name());
    }
    // The input format makes as many splits as extractors; for example, a null or 0 setting gives
    // 1.
    conf.set(SqoopInputFormat.EXTRACTOR_TYPE, ExtractorType.NUM);
    conf.setLong(SqoopInputFormat.EXTRACTOR_VALUE, extractors);
  }

  private void prepareExport(Job mrJob, SqoopConnector connector, ExportJobConfiguration frameworkJob, long jobId) {
    org.apache.hadoop.conf.Configuration conf = mrJob.getConfiguration();
    // Checked before the switch, since switching on a null enum would throw NullPointerException
    // instead of a SqoopException.
    if (frameworkJob.input.sourceType == null) {
      throw new SqoopException(MapreduceSubmissionError.MAPREDUCE_0003, "no source type");
    }
    switch (frameworkJob.input.sourceType) {
      case HDFS:
        // Exports use the engine's own partitioner and extractor for the source, and the
        // connector's loader for the target.
        conf.set(SqoopInputFormat.PARTITIONER, HdfsExportPartitioner.class.getName());
        conf.set("loader.job.etl.extractor", HdfsExportExtractor.class.getName());
        // Split by file unless a setting already chose a split type.
        if (conf.get("loader.job.hdfs.file.split.type") == null) {
          conf.set("loader.job.hdfs.file.split.type", SplitType.FILE.name());
        }
        break;
      case HBASE:
        conf.set(SqoopInputFormat.PARTITIONER, HBaseExportPartitioner.class.getName());
        conf.set("loader.job.etl.extractor", HBaseExportExtractor.class.getName());
        break;
      case HIVE:
      // Hive and Spark sources are both read through the HCat partitioner and extractor.
      case SPARK:
        conf.set(SqoopInputFormat.PARTITIONER, HCatExportPartitioner.class.getName());
        conf.set("loader.job.etl.extractor", HCatExportExtractor.class.getName());
        break;
      default:
        throw new SqoopException(MapreduceSubmissionError.MAPREDUCE_0003, frameworkJob.input.sourceType.name());
    }
    if (frameworkJob.input.inputDirectory != null) {
      conf.set("mapred.input.dir", frameworkJob.input.inputDirectory);
    }
    setClass(conf, "loader.job.etl.loader", connector.getLoader());
    // A per-run folder under hadoop.tmp.dir; for example, job id 42 gives
    // "<hadoop.tmp.dir>/sqoop-export/42".
    conf.set("mapreduce.output.fileoutputformat.outputdir", conf.get("hadoop.tmp.dir") + "/sqoop-export/" + jobId);
    conf.set(SqoopInputFormat.EXTRACTOR_TYPE, ExtractorType.NUM);
    conf.setLong(SqoopInputFormat.EXTRACTOR_VALUE, extractors(frameworkJob.throttling.extractors));
    // Every export is map-only with zero reducers.
    mapOnly(mrJob);
  }

  /**
   * The HFiles (and the row key records, when record.hbase.rowkey is true) go to a folder of the
   * run, named by the job id, in the output directory (or in hadoop.tmp.dir/sqoop-hbase); the
   * reducers and their partitions follow the regions of the first table.
   */
  private static void prepareBulkLoad(Job mrJob) throws IOException {
    org.apache.hadoop.conf.Configuration conf = mrJob.getConfiguration();
    String outputDirectory = conf.get("mapreduce.output.fileoutputformat.outputdir");
    // For example, output "/out" and job id 42 give "/out/42", and a blank output gives
    // "<hadoop.tmp.dir>/sqoop-hbase/42".
    outputDirectory = (StringUtils.isBlank(outputDirectory) ? conf.get("hadoop.tmp.dir") + "/sqoop-hbase" : outputDirectory)
        + "/" + conf.get(ConfigurationUtils.JOB_ID);
    conf.set("mapreduce.output.fileoutputformat.outputdir", outputDirectory);
    // Row key records go to the same run folder as the HFiles.
    conf.set("hbase.rowkey.output.path", outputDirectory);
    if (conf.get("record.hbase.rowkey") == null) {
      conf.set("record.hbase.rowkey", "false");
    }
    // Table names are joined with ";": "t1;t2" gives t1.
    TableName first = TableName.valueOf(StringUtils.split(conf.get("loader.job.hbase.table.name"), ";")[0]);
    // The connection, table and locator are closed once configureIncrementalLoad has read the
    // regions.
    try (Connection connection = ConnectionFactory.createConnection(conf); Table table = connection.getTable(first);
        RegionLocator locator = connection.getRegionLocator(first)) {
      SqoopHBaseOutputFormat.configureIncrementalLoad(mrJob, table, locator);
    }
  }

  /**
   * Shared by the HDFS, HBASE_PUTLIST and Hive text imports and by every export: SqoopMapper
   * writes Data keys straight to the binary output format with no reduce phase.
   */
  private static void mapOnly(Job mrJob) {
    mrJob.setMapperClass(SqoopMapper.class);
    mrJob.setMapOutputKeyClass(Data.class);
    mrJob.setMapOutputValueClass(NullWritable.class);
    mrJob.setOutputKeyClass(Data.class);
    mrJob.setOutputValueClass(NullWritable.class);
    mrJob.setOutputFormatClass(SqoopBinaryOutputFormat.class);
    mrJob.setNumReduceTasks(0);
  }

  private static int extractors(Integer extractors) {
    // Null, zero and negative values become 1; for example, 3 stays 3.
    return extractors == null || extractors < 1 ? 1 : extractors;
  }

  private static void setClass(org.apache.hadoop.conf.Configuration conf, String key, Class<?> klass) {
    if (klass == null) {
      // The message names the missing key, such as "loader.job.etl.extractor".
      throw new SqoopException(MapreduceSubmissionError.MAPREDUCE_0003, "the connector has no " + key);
    }
    conf.set(key, klass.getName());
  }

  /** Puts the steps' settings under the keys that the job's classes read. */
  private static void setStepParameters(JobConf conf, String transformation) {
    TransEngine transEngine = new TransEngine();
    // The engine parses the transformation so its steps' parameters can be queried below.
    transEngine.initialize(transformation, null, conf);
    for (Map.Entry<TransParametersKey, String> key : PARAMETER_KEYS.entrySet()) {
      Object value = transEngine.getParameter(key.getKey());
      // JSON objects and arrays are stored as their JSON text.
      if (value instanceof JSONAware) {
        conf.set(key.getValue(), ((JSONAware) value).toJSONString());
      } else if (value instanceof Collection) {
        // A list per table (HBase families and columns) gives "a,b;c".
        List<String> items = new ArrayList<String>();
        // The separator follows the last item only: [[a,b],[c]] gives "a,b;c" and [x,y] gives
        // "x,y".
        boolean nested = false;
        for (Object item : (Collection<?>) value) {
          nested = item instanceof Collection;
          items.add(nested ? StringUtils.join((Collection<?>) item, ",") : String.valueOf(item));
        }
        conf.set(key.getValue(), StringUtils.join(items, nested ? ";" : ","));
      } else if (value != null) {
        // A null parameter leaves its key unset, so checks such as the Hive storage-format test in
        // prepareImport see it as missing.
        conf.set(key.getValue(), value.toString());
      }
    }
    // Released only after every parameter has been read.
    transEngine.destroy();
  }

  private MJob getJob(String jobName) {
    MJob job = repository.getJob(jobName);
    // A job whose link is gone is reported like an unknown job.
    if (job == null || repository.getLink(job.getLinkName()) == null) {
      throw new SqoopException(MapreduceSubmissionError.MAPREDUCE_0001, jobName);
    }
    return job;
  }

  private SqoopConnector getConnector(MJob job) {
    // The connector is found by the connector name stored on the job's link.
    return ConnectorManager.getInstance().getSqoopConnector(repository.getLink(job.getLinkName()).getConnectorName());
  }

  private static Class<?> frameworkJobClass(MJob job) {
    // Any type other than IMPORT is treated as an export.
    return MJob.Type.IMPORT.equals(job.getType()) ? ImportJobConfiguration.class : ExportJobConfiguration.class;
  }
}
