/*
 * Supplies the output side of a Sqoop MapReduce job: it checks that the output directory is
 * configured, hands each task a record writer from SqoopOutputFormatLoadExecutor and installs a
 * job-level committer. Tasks commit nothing themselves; all publishing happens once, in commitJob
 * or abortJob. For import jobs, commitJob moves the files of each marked attempt of this job into
 * the configured output directory and then deletes the attempt directories. abortJob instead
 * deletes those directories and restores same-name files. Both end by running the configured
 * destroyer with a success flag, and both set the job ID field before the helpers that read it.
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
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.InvalidJobConfException;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.framework.configuration.FileOprType;
import org.apache.sqoop.framework.configuration.ImportJobConfiguration;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.io.Data;
import org.apache.sqoop.model.MJob;
import org.apache.sqoop.utils.ObsUtils;
import org.apache.sqoop.utils.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output format for MapReduce job.
 */
public class SqoopBinaryOutputFormat
        extends OutputFormat<Data, NullWritable> {

    private static final Logger LOG = LoggerFactory.getLogger(SqoopBinaryOutputFormat.class);
    /**
     * Prefix of per-attempt directory names; it is matched together with the trimmed job ID.
     */
    private static String ATTEMPT = "attempt_";

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkOutputSpecs(JobContext job)
            throws FileAlreadyExistsException, IOException {
        // Only the presence of the standard MapReduce output directory key is checked; the
        // directory used at commit time comes from the framework job configuration instead.
        Path outDir = getOutputPath(job);
        if (outDir == null) {
            throw new InvalidJobConfException("Output directory not set.");
        }
    }

    /**
     * Returns null when the key is unset, which checkOutputSpecs turns into
     * InvalidJobConfException.
     */
    public static Path getOutputPath(JobContext job) {
        String name = job.getConfiguration().get("mapreduce.output.fileoutputformat.outputdir");
        return name == null ? null : new Path(name);
    }

    @Override
    public RecordWriter<Data, NullWritable> getRecordWriter(
            TaskAttemptContext context) {

        // A new executor is built on every call, so each task attempt gets its own writer.
        return new SqoopOutputFormatLoadExecutor(context).getRecordWriter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputCommitter getOutputCommitter(TaskAttemptContext context) {
        // Each call returns a fresh committer, so its job ID field is not shared between
        // instances.
        return new DestroyerOutputCommitter();
    }

    /**
     * Commits at job level only: the task hooks do nothing and needsTaskCommit returns false, so
     * the framework never calls commitTask.
     */
    class DestroyerOutputCommitter extends OutputCommitter {

        /**
         * the Job Id of MR
         */
        private String mapReduceJobID;

        @Override
        public void setupJob(JobContext jobContext) {
            // do nothing
        }

        @Override
        public void setupTask(TaskAttemptContext taskContext) {
            // do nothing
        }

        @Override
        public void commitJob(JobContext jobContext) throws IOException {

            super.commitJob(jobContext);
            // mergerFiles and the attempt-directory filters read this field, so it has to be set
            // before they run.
            mapReduceJobID = getMRJobID(jobContext);
            Configuration conf = jobContext.getConfiguration();
            //判断是否为import
            if (MJob.Type.IMPORT.equals(ConfigurationUtils.getJobType(conf))) {
                LOG.info("Start to merge files");
                ObsUtils.setBusinessFileSystem(conf);
                mergerFiles(conf);
                LOG.info("End to merge files");
            }

            // Runs for every job type after any merge, with true marking success; an exception
            // thrown while merging means it is not reached.
            SqoopDestroyerExecutor.executeDestroyer(true, conf,
                    "loader.job.etl.destroyer");
        }

        /**
         * 获取MapReduce任务的ID
         */
        private String getMRJobID(JobContext context) {
            String mapReduceJobID = context.getJobID().toString();
            // Drops everything up to the first underscore: "job_1234_0001" becomes "1234_0001",
            // which matches attempt directory names such as "attempt_1234_0001_m_000000_0".
            mapReduceJobID = mapReduceJobID.substring(mapReduceJobID
                    .indexOf("_") + 1);
            LOG.info("mapReduceJobID:" + mapReduceJobID);
            return mapReduceJobID;
        }

        /**
         * 实现对不同的写文件方式进行merger处理
         * 1. 直接移动文件夹下的所有文件到指定的目录下面去
         * 2. 对于追加的情况下，需要将同名的文件进行合并
         */
        public void mergerFiles(Configuration conf) {
            // Must run after mapReduceJobID is set; called earlier, the prefix becomes
            // "attempt_null" and no directory matches.
            HDFSClient hdfsClient = new HDFSClient(conf);

            //目标目录
            String outputDir = getOutputDir(conf);
            Path outputPath = new Path(outputDir);
            if (!hdfsClient.fileExist(outputPath)) {
                LOG.info("There are not files imported to the output path {}.", outputDir);
                return;
            }

            // When this option is false the merge is skipped entirely; the key defaults to true
            // when absent.
            boolean needTempDir = conf.getBoolean("loader.job.connector.context.loader.job.output.data.temporary.directory", true);
            if (!needTempDir) {
                LOG.info("No need to merge files.");
                return;
            }

            //获取输出目录下的所有的子目录，一般是attempt_jobid_mapperid_0
            List<Path> mapTmpPaths = hdfsClient.findChildPath(outputPath);
            if (CollectionUtils.isEmpty(mapTmpPaths)) {
                return;
            }

            FileOprType fileOprType = FileCommitUtils.getFileOprType(conf);
            //存放需要进行合并文件
            List<String> appendFiles = new ArrayList<String>();
            for (Path mapTmpPath : mapTmpPaths) {

                // Only attempts of this job that left the success marker are published; other
                // matching directories are removed by the cleanup loop below without being moved.
                if (mapTmpPath.getName().startsWith(ATTEMPT + mapReduceJobID)) { //对当前的任务进行commit
                    Path successMarkFile = new Path(mapTmpPath + "/" + "_SUCCESS_MARK_FILE_FOR_SQOOP");
                    if (hdfsClient.fileExist(successMarkFile)) {
                        hdfsClient.delete(successMarkFile, true);

                        // In append mode moveFileForAppend is handed appendFiles to fill, and that
                        // list is handled in one pass after every attempt is moved; other modes
                        // move each directory right away using the operation type and job ID.
                        if (fileOprType.equals(FileOprType.APPEND)) {
                            FileCommitUtils.moveFileForAppend(hdfsClient, mapTmpPath, new Path(outputDir), appendFiles);
                        } else {
                            FileCommitUtils.moveFile(hdfsClient, mapTmpPath, new Path(outputDir), fileOprType, mapReduceJobID);
                        }

                    }
                }
            }

            // 处理追加的目录
            if (appendFiles != null && appendFiles.size() != 0) {
                // Runs once, after every marked attempt directory has been moved.
                FileCommitUtils.dealFileWithAppend(hdfsClient, outputPath, appendFiles, mapReduceJobID);
            }

            // 删除临时生成的目录
            for (Path mapTmpPath : mapTmpPaths) {
                // Deletes every attempt directory of this job, marked or not, using the same
                // prefix test as the move loop.
                if (mapTmpPath.getName().startsWith(ATTEMPT + mapReduceJobID)) {
                    LOG.info("Delete the map tmp path {} when merging files.", mapTmpPath);
                    hdfsClient.delete(mapTmpPath, true);
                }
            }

        }

        @Override
        public void abortJob(JobContext jobContext, JobStatus.State state) throws IOException {
            super.abortJob(jobContext, state);
            // Set before deleteTempFile, which filters attempt directories by it.
            mapReduceJobID = getMRJobID(jobContext);
            Configuration config = jobContext.getConfiguration();

            //如果是import任务，需要将输出目录下临时数据给删除了
            if (MJob.Type.IMPORT.equals(ConfigurationUtils.getJobType(config))) {
                deleteTempFile(config);
            }
            // false tells the destroyer the job did not succeed; it runs for every job type.
            SqoopDestroyerExecutor.executeDestroyer(false, config,
                    "loader.job.etl.destroyer");
        }

        /**
         * 删除输出目录下的临时文件
         */
        private void deleteTempFile(Configuration conf) {

            //获取输出目录
            String outputDir = getOutputDir(conf);
            LOG.info("delete the output directory " + outputDir);

            //获取输出目录下的子目录
            HDFSClient hdfsClient = new HDFSClient(conf);
            Path outputPath = new Path(outputDir);
            // A loader that wrote nothing there (e.g. HBase put lists) may have left no folder.
            if (!hdfsClient.fileExist(outputPath)) {
                return;
            }
            List<Path> mapTmpPaths = hdfsClient.findChildPath(outputPath);
            if (CollectionUtils.isEmpty(mapTmpPaths)) {
                return;
            }

            //只对应用到的任务的attempt进行删除
            for (Path mapTmpPath : mapTmpPaths) {
                if (mapTmpPath.getName().startsWith(ATTEMPT + mapReduceJobID)) {
                    // A failed delete throws at once, so restoreSameNameFile below and the
                    // destroyer call in abortJob are skipped.
                    if (!hdfsClient.delete(mapTmpPath, true)) {
                        throw new SqoopException(
                                MapreduceExecutionError.MAPRED_EXEC_0030,
                                mapTmpPath.toString());
                    }
                }
            }

            // 恢复同名的文件
            FileOprType fileOprType = FileCommitUtils.getFileOprType(conf);
            // Reached only after every attempt directory of this job has been deleted.
            FileCommitUtils.restoreSameNameFile(hdfsClient, outputPath, fileOprType, mapReduceJobID);

        }

        /**
         * 获取框架配置中的输出目录
         *
         * @param conf Configuration
         */
        private String getOutputDir(Configuration conf) {
            // The cast expects an import job configuration; both callers reach here only for
            // import jobs.
            ImportJobConfiguration jobConfFramework =
                    (ImportJobConfiguration) ConfigurationUtils.getConfigFrameworkJob(conf);
            String outputDir = jobConfFramework.output.outputDirectory;
            // A blank directory fails with MAPRED_EXEC_0032 instead of producing a path.
            Preconditions.checkArgument(StringUtils.isNotBlank(outputDir),
                    MapreduceExecutionError.MAPRED_EXEC_0032, "The output directory is emtpy.");

            return outputDir;

        }

        @Override
        public void commitTask(TaskAttemptContext taskContext) {
            // do nothing
        }

        @Override
        public void abortTask(TaskAttemptContext taskContext) {
            // do nothing
        }

        @Override
        public boolean needsTaskCommit(TaskAttemptContext taskContext) {
            // Returning false makes the framework skip commitTask for every attempt, leaving
            // publication to commitJob.
            return false;
        }

    }

}
