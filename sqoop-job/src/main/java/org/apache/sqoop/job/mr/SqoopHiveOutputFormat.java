/*
 * Writes MapReduce output as Hive files and commits or rolls it back for the job. getRecordWriter
 * reads the field type and parameter JSON from the configuration and pins the application attempt
 * id to the loader job id. It takes the committer's work path, swapping the HDFS prefix for the
 * OBS one when OBS is configured, and has the factory build a writer for the configured storage
 * format and partition flag. On commit, import jobs move files whose names start with the
 * MapReduce job id into the output directory, delete those temporary paths and touch a _SUCCESS
 * marker. On abort they delete the temporary paths and restore same-name files, and both paths end
 * by running the destroyer.
 */
package org.apache.sqoop.job.mr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.InvalidJobConfException;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.framework.configuration.FileOprType;
import org.apache.sqoop.framework.configuration.HiveFileStorageFormat;
import org.apache.sqoop.framework.configuration.ImportJobConfiguration;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.apache.sqoop.model.MJob;
import org.apache.sqoop.utils.ObsUtils;
import org.apache.sqoop.utils.Preconditions;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output format for hive operations using Sqoop_Hive.
 */
public class SqoopHiveOutputFormat extends
    FileOutputFormat<LoaderImmutableBytesWritable, LoaderImmutableBytesWritable> {

  public static final Logger LOG = LoggerFactory.getLogger(SqoopHiveOutputFormat.class);

  //map reduce jobid
  private static String mapReduceJobID = "";

  @Override
  public RecordWriter getRecordWriter(TaskAttemptContext context) throws IOException, InterruptedException {
    mapReduceJobID = context.getJobID().toString();
    Configuration conf = context.getConfiguration();
    String fieldsDataTypeList = conf.get("loader.job.hive.fields.DataType.List");
    String hiveDataTypeParamJsonList = conf.get("loader.job.hive.fields.DataType.params");
    // StringUtils.equals(null, x) is true only when x is null, so an empty string passes this
    // check and reaches the JSON parsing in the factory.
    if (StringUtils.equals(null, fieldsDataTypeList) || StringUtils.equals(null, hiveDataTypeParamJsonList)) {
      throw new SqoopException(MapreduceExecutionError.INPUT_PARAM_NULL, "fieldsDataTypeList:[" + fieldsDataTypeList + 
        "] ; hiveDataTypeParamJson:[" + hiveDataTypeParamJsonList + "]");
    }
    // Use the loader job id as the attempt id of the temporary directory
    long loaderJobId = ConfigurationUtils.getJobId(conf);
    // This must run before getOutputCommitter so that the committer's work path is built from the
    // loader job id rather than the real attempt number; getJobAttemptPath sets the same value so
    // the task and job paths agree.
    conf.setInt("mapreduce.job.application.attempt.id", (int)loaderJobId);

    // Get the temporary output directory from the output committer
    FileOutputCommitter committer = (DestroyerFileOutputCommitter) getOutputCommitter(context);
    String outputTempPath = committer.getWorkPath().toString();
    String obsFileSystem = ObsUtils.getObsStr(conf);
    if (StringUtils.isNotBlank(obsFileSystem)) {
      String hdfsFileSystem = ObsUtils.getHdfsStr(conf);
      // replaceAll treats the HDFS string as a regular expression, so any regex metacharacters in
      // it are matched as patterns, not literally.
      outputTempPath = outputTempPath.replaceAll(hdfsFileSystem, obsFileSystem);
    }
    HiveRecordWriterFactory writerFactory = new HiveRecordWriterFactory(outputTempPath, context,
        fieldsDataTypeList, hiveDataTypeParamJsonList);
    LOG.info("SqoopHiveOutputFormat HiveOutputWriter: {}", writerFactory.getHiveOutputWriter().getClass().getSimpleName());
    return writerFactory.getHiveOutputWriter();
  }

  /**
   * Picks and configures one writer at construction; getHiveOutputWriter then returns that same
   * instance every time.
   */
  private static class HiveRecordWriterFactory {
    private HiveOutputWriter hiveOutputWriter;

    HiveRecordWriterFactory(String outputTempPath, TaskAttemptContext hiveOutputContext,
        String fieldsDataTypeList, String hiveDataTypeParamJsonList) {
      this.hiveOutputWriter = createHiveOutputWriter(outputTempPath, hiveOutputContext);
      // Each cast fails with a ClassCastException if the configured JSON is valid but not an
      // array.
      this.hiveOutputWriter.fieldsDataTypeJson = (JSONArray) JSONValue.parse(fieldsDataTypeList);
      this.hiveOutputWriter.hiveDataTypeParamJsonList = (JSONArray) JSONValue.parse(hiveDataTypeParamJsonList);
      // getUniqueFile builds a task-unique name such as part-m-00003 for map task 3 with the
      // default output name and an empty extension.
      this.hiveOutputWriter.setPartfileName(getUniqueFile(hiveOutputContext, getOutputName(hiveOutputContext), ""));
    }

    private HiveOutputWriter createHiveOutputWriter(String outputTempPath,
        TaskAttemptContext hiveOutputContext) {
      Configuration conf = hiveOutputContext.getConfiguration();
      // A missing key gives a null, and valueOf then throws; an unknown name throws
      // IllegalArgumentException before the switch, so the default branch is reached only by a
      // constant other than the four listed.
      String hiveFileStorageFormat = StringUtils.strip(conf.get("loader.job.hive.file.storage.format"));
      // Boolean.valueOf is true only for "true" in any case, so a missing or misspelled flag
      // selects the non-partitioned writer.
      boolean isPartition = Boolean.valueOf(conf.get("loader.job.hive.is.partition"));
      switch (HiveFileStorageFormat.valueOf(hiveFileStorageFormat)) {
        case ORC:
          return isPartition ? new HiveOrcPartitionOutputWriter(outputTempPath, hiveOutputContext) :
              new HiveOrcOutputWriter(outputTempPath, hiveOutputContext);
        case CSV:
          return isPartition ? new HiveCsvPartitionOutputWriter(outputTempPath, hiveOutputContext) :
              new HiveCsvOutputWriter(outputTempPath, hiveOutputContext);
        case RC:
          return isPartition ? new HiveRcPartitionOutputWriter(outputTempPath, hiveOutputContext) :
              new HiveRcOutputWriter(outputTempPath, hiveOutputContext);
        case PARQUET:
          return isPartition ? new HiveParquetPartitionOutputWriter(outputTempPath, hiveOutputContext) :
              new HiveParquetOutputWriter(outputTempPath, hiveOutputContext);
        default:
          throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0012);
      }
    }

    public HiveOutputWriter getHiveOutputWriter() {
      return hiveOutputWriter;
    }

  }

  /**
   * This checks only that an output path is set and does not reject an existing directory, so
   * repeated imports into the same directory are allowed.
   */
  @Override
  public void checkOutputSpecs(JobContext job)
      throws FileAlreadyExistsException, IOException {
    Path outDir = getOutputPath(job);
    if (outDir == null) {
      throw new InvalidJobConfException("Output directory not set.");
    }
  }

  @Override
  public OutputCommitter getOutputCommitter(TaskAttemptContext context)
      throws IOException {
    Path output = getOutputPath(context);
    // This applies the same HDFS-to-OBS rewrite as getRecordWriter so the committer's job and task
    // paths live on the same filesystem as the writer's temp path.
    String obsFileSystem = ObsUtils.getObsStr(context.getConfiguration());
    if (StringUtils.isNotBlank(obsFileSystem)) {
      String hdfsFileSystem = ObsUtils.getHdfsStr(context.getConfiguration());
      String outputStr = output.toString().replaceAll(hdfsFileSystem, obsFileSystem);
      return new DestroyerFileOutputCommitter(new Path(outputStr), context);
    }
    return new DestroyerFileOutputCommitter(output, context);
  }


  public class DestroyerFileOutputCommitter extends FileOutputCommitter {

    /**
     * This holds the job id with everything up to the first underscore removed, and mergerFiles
     * and deleteTempFile match child names against it, so it must be set before they run.
     */
    private String mapReduceJobID;

    public DestroyerFileOutputCommitter(Path outputPath, TaskAttemptContext context)
        throws IOException {
      super(outputPath, context);
    }

    @Override
    public void commitJob(JobContext context) throws IOException {
      // The base commit first promotes task outputs into the output path; merging reads those
      // children afterwards.
      super.commitJob(context);

      mapReduceJobID = getMRJobID(context);
      Configuration config = context.getConfiguration();
      if (MJob.Type.IMPORT.equals(ConfigurationUtils.getJobType(config))) {
        // The business filesystem is set before any HDFSClient is built from this configuration.
        ObsUtils.setBusinessFileSystem(config);
        //merger files
        mergerFiles(config);
        createFileRowCntSuccessMarkFile(context);
      }

      // The destroyer runs with success true for every job type, not only imports.
      SqoopDestroyerExecutor.executeDestroyer(true, config,
          "loader.job.etl.destroyer");
    }

    /**
     * For example, job_123_0005 becomes 123_0005.
     */
    private String getMRJobID(JobContext context) {
      String mapReduceJobID = context.getJobID().toString();
      mapReduceJobID = mapReduceJobID.substring(mapReduceJobID.indexOf("_") + 1);
      return mapReduceJobID;
    }


    /**
     * Returns early without error if the output directory is absent, the temporary-directory flag
     * is false, or it has no children.
     */
    public void mergerFiles(Configuration conf) {
      HDFSClient hdfsClient = new HDFSClient(conf);
      String outputDir = getOutputDir(conf);
      Path outputPath = new Path(outputDir);
      LOG.info("outputPath:{}", outputPath);
      if ( !hdfsClient.fileExist(outputPath)) {
        LOG.info("There are not files imported to the output path {}.", outputDir);
        return;
      }
      boolean needTempDir = conf.getBoolean(
          "loader.job.connector.context.loader.job.output.data.temporary.directory",
          true);
      if (!needTempDir) {
        LOG.info("No need to merge files.");
        return;
      }
      List<Path> mapTmpPaths = hdfsClient.findChildPath(outputPath);
      if (CollectionUtils.isEmpty(mapTmpPaths)) {
        return;
      }
      List<String> appendFiles = new ArrayList<>();
      FileOprType fileOprType = FileCommitUtils.getFileOprType(conf);
      for (Path mapTmpPath : mapTmpPaths) {
        // Only children named with this job's id prefix are moved, always with RENAME whatever
        // operation type the configuration gives.
        if (mapTmpPath.getName().startsWith(mapReduceJobID)) {
          fileOprType = FileOprType.RENAME;
          FileCommitUtils.moveFile(hdfsClient, mapTmpPath, new Path(outputDir), fileOprType, mapReduceJobID);
        }
      }

      if (appendFiles != null && appendFiles.size() != 0) {
        FileCommitUtils.dealFileWithAppend(hdfsClient, outputPath, appendFiles, mapReduceJobID);
      }

      // Deletion is a separate pass so that every move finishes before any temporary path is
      // removed.
      for (Path mapTmpPath : mapTmpPaths) {
        if (mapTmpPath.getName().startsWith(mapReduceJobID)) {
          LOG.info("Delete the map tmp path {} when merging files.", mapTmpPath);
          hdfsClient.delete(mapTmpPath, true);
        }
      }
    }

    /**
     * Marks the row-count info directory as complete and throws MAPRED_EXEC_0018 if the marker
     * cannot be created.
     */
    private void createFileRowCntSuccessMarkFile(JobContext context) {
      Configuration config = context.getConfiguration();
      String cntInfoPath = FileCommitUtils.getFileRowCntInfoPath(context);
      String successMarkFile = cntInfoPath+ "/" + "_SUCCESS";
      LOG.info("successMarkFile: {}", successMarkFile);
      HDFSClient hdfsClient = new HDFSClient(config);
      if ( !hdfsClient.touchFile(successMarkFile)) {
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018,
            "Failed to touch the mark file " + successMarkFile);
      }
    }

    private void deleteFileRowCntInfo(JobContext context) {
      Configuration config = context.getConfiguration();
      String cntInfoPath = FileCommitUtils.getFileRowCntInfoPath(context);
      HDFSClient hdfsClient = new HDFSClient(config);
      // A false result from the recursive delete becomes a MAPRED_EXEC_0030 error naming the path.
      if ( !hdfsClient.delete(new Path(cntInfoPath) ,true)) {
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0030, cntInfoPath);
      }
    }

    private String getOutputDir(Configuration conf) {
      ImportJobConfiguration jobConfFramework = (ImportJobConfiguration) ConfigurationUtils.getConfigFrameworkJob(conf);
      String outputDir = jobConfFramework.output.outputDirectory;
      // A blank output directory fails with COMMIT_JOB_FAILURE, so callers never get a blank path
      // back.
      Preconditions.checkArgument(StringUtils.isNotBlank(outputDir), MapreduceExecutionError.COMMIT_JOB_FAILURE,
          "The output directory is emtpy.");
      return outputDir;

    }

    @Override
    public void abortJob(JobContext context, JobStatus.State state)
        throws IOException {
      // The base abort runs first; for imports this job's temp paths and row-count info are then
      // removed, and the destroyer runs with success false.
      super.abortJob(context, state);

      mapReduceJobID = getMRJobID(context);
      Configuration config = context.getConfiguration();
      if (MJob.Type.IMPORT.equals(ConfigurationUtils.getJobType(config))) {
        ObsUtils.setBusinessFileSystem(config);
        //delete temp file
        deleteTempFile(config);
        deleteFileRowCntInfo(context);
      }

      SqoopDestroyerExecutor.executeDestroyer(false, config,
          "loader.job.etl.destroyer");
    }

    @Override
    public Path getJobAttemptPath(JobContext context) {
      // Use the loader job id as the attempt id of the job attempt path
      Configuration conf = context.getConfiguration();
      long loaderJobId = ConfigurationUtils.getJobId(conf);
      // The same attempt id as getRecordWriter is set here, so cleanup and commit resolve the same
      // attempt directory the tasks wrote under.
      conf.setInt("mapreduce.job.application.attempt.id", (int)loaderJobId);
      return super.getJobAttemptPath(context);
    }

    @Override
    public void cleanupJob(JobContext context) throws IOException {
      Configuration conf = context.getConfiguration();
      String outputDir = getOutputDir(conf);
      ObsUtils.setBusinessFileSystem(conf);
      if (StringUtils.isNotBlank(outputDir)) {
        HDFSClient hdfsClient = new HDFSClient(conf);

        // Deletes this job's attempt directory recursively, then removes the parent
        // non-recursively only when it has no children left, keeping directories shared with other
        // jobs.
        Path jobAttemptsPath = getJobAttemptPath(context);
        hdfsClient.delete(jobAttemptsPath, true);

        Path parentPath = jobAttemptsPath.getParent();
        if(hdfsClient.fileExist(parentPath)){
          List<Path> findChildPath = hdfsClient.findChildPath(parentPath);
          if (findChildPath.isEmpty()) {
            hdfsClient.delete(parentPath, false);
          }
        }

      } else {
        LOG.warn("Output Path is null in cleanupJob()");
      }
    }

    private void deleteTempFile(Configuration conf) {
      ImportJobConfiguration jobConfFramework = (ImportJobConfiguration) ConfigurationUtils.getConfigFrameworkJob(conf);
      String outputDir = jobConfFramework.output.outputDirectory;

      LOG.info("delete the output directory " + outputDir);
      HDFSClient hdfsClient = new HDFSClient(conf);
      List<Path> mapTmpPaths = hdfsClient.findChildPath(new Path(outputDir));
      if (CollectionUtils.isEmpty(mapTmpPaths)) {
        return;
      }

      for (Path mapTmpPath : mapTmpPaths) {
        if (mapTmpPath.getName().startsWith(mapReduceJobID)) {
          // A failed delete of any matching temp path throws MAPRED_EXEC_0030 and stops before
          // same-name files are restored.
          if (!hdfsClient.delete(mapTmpPath, true)) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0030, mapTmpPath.toString());
          }
        }
      }

      FileOprType fileOprType = FileCommitUtils.getFileOprType(conf);
      // Same-name files under the output directory are restored for this job id using the
      // configured operation type.
      FileCommitUtils.restoreSameNameFile(hdfsClient, new Path(outputDir), fileOprType, mapReduceJobID);
    }
  }
}
