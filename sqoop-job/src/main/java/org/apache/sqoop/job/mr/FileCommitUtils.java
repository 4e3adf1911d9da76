/*
 * Commits the output of a MapReduce import to HDFS. It writes per-task row-count records and moves
 * task output from a source directory into the target directory. Where a name is already taken, it
 * acts by the configured FileOprType: override with a prefixed backup, rename with the job id,
 * ignore, fail, or append through worker threads. moveFile handles every type except append and
 * then deletes backups by prefix. The append path runs moveFileForAppend to collect the clashing
 * files, then dealFileWithAppend, which works between creating and deleting an _APPEND tag file.
 * restoreSameNameFile undoes a failed commit by restoring the prefixed backups, deleting
 * job-suffixed renames and removing the tag file.
 */
package org.apache.sqoop.job.mr;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.framework.configuration.FileOprType;
import org.apache.sqoop.framework.configuration.ImportJobConfiguration;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.etl.ActorContext;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.utils.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCommitUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FileCommitUtils.class);
    /**
     * Name of the marker file placed directly under the output directory. It is created before
     * append workers start, and removed only after they all succeed or after a restore pass.
     */
    private static String _APPEND_FILE = "_APPEND";

    /**
     * Only static helpers, so instances are never needed.
     */
    private FileCommitUtils(){

    }
    /**
     * Builds dirtyHome/loaderJobId/jobSuffix/FILE_ROW_CNT_INFO, where jobSuffix is the MapReduce
     * job id after its first underscore. For example, "job_1234_0005" with loader job 7 gives
     * dirtyHome/7/1234_0005/FILE_ROW_CNT_INFO.
     */
    public static String getFileRowCntInfoPath(JobContext context){
        Preconditions.checkNotNull(context,MapreduceExecutionError.INPUT_PARAM_NULL,"The input param context is null.");

        Configuration config = context.getConfiguration();
        String mapReduceJobID = context.getJobID().toString();
        if (StringUtils.isEmpty(mapReduceJobID)){
            throw new SqoopException(MapreduceExecutionError.INPUT_PARAM_NULL,
                    "Failed to get the map reduce job id");
        }

        // With no underscore, indexOf returns -1, so the substring starts at 0 and the whole id is
        // kept.
        String mapReduceJobDir = mapReduceJobID.substring(mapReduceJobID.indexOf("_")+1);
        long loaderJobID = ConfigurationUtils.getJobId(config);
        String dirtyDir = config.get(ConfigurationUtils.DIRTY_DATA_HOME);
        return dirtyDir +"/"+loaderJobID+"/"+mapReduceJobDir+"/"+"FILE_ROW_CNT_INFO";
    }

    /**
     * Writes one row-count file per task at dataPath/FILE_ROW_CNT_INFO/<dirty data dir>.dat. An
     * empty list, or a name that could not be built, writes nothing. An IOException is logged and
     * swallowed, so the caller never sees a write failure.
     */
    public static void writeFileRowDataToFS(ExtractorContext context,
                                       List<String> fileCountList) {

        Preconditions.checkNotNull(context,MapreduceExecutionError.INPUT_PARAM_NULL,"The input param context is null.");
        if (fileCountList.size() == 0){
            return;
        }

        String rowCntFilePath = getFileRowCntDataStoredPath(context);
        String rowCntFileName = generateFileRowCntName(context);
        if(StringUtils.isEmpty(rowCntFilePath) || StringUtils.isEmpty(rowCntFileName))
        {
            return ;
        }

        OutputStream rowCntOutStream = null;
        BufferedOutputStream bufferedOS = null;
        // A fresh Configuration carries only default resources, so the file system is resolved
        // from the path and those defaults rather than from the job's own configuration.
        Configuration conf = new Configuration();
        Path rowCntPath = new Path(rowCntFilePath,rowCntFileName);

        try {
            FileSystem fs = rowCntPath.getFileSystem(conf);
            // Overwrite is on, so a retried task attempt replaces the file left by an earlier one.
            rowCntOutStream = fs.create(rowCntPath, true);
            bufferedOS = new BufferedOutputStream(rowCntOutStream, 1024);
            for (String linestr : fileCountList) {
                // Each record ends with a carriage return, not a newline. getBytes uses the
                // platform default charset.
                linestr = linestr + '\r';
                bufferedOS.write(linestr.getBytes());
            }
        } catch (IOException e) {
            LOG.error("Write file row count data failed",e);
            return;
        } finally {
            // The buffered stream must be closed first so its pending bytes are flushed into the
            // raw stream. Closing the raw stream again afterwards is harmless because closeQuietly
            // ignores errors.
            IOUtils.closeQuietly(bufferedOS);
            IOUtils.closeQuietly(rowCntOutStream);
        }

    }

    private static String getFileRowCntDataStoredPath(ActorContext context)
    {
        Preconditions.checkNotNull(context, MapreduceExecutionError.INPUT_PARAM_NULL,"The input param context is null.");

        String dataPath = ConfigurationUtils.getDataStoredPath(context);
        StringBuilder strB = new StringBuilder();
        String fileSeparator = "/";
        strB.append(dataPath).append(fileSeparator).append("FILE_ROW_CNT_INFO");

        return strB.toString();
    }

    /**
     * Returns null unless the task attempt splits into exactly TASK_ATTEMPT_PARTS parts.
     * writeFileRowDataToFS treats that null as "skip writing".
     */
    private static String generateFileRowCntName(ActorContext context)
    {
        Preconditions.checkNotNull(context, MapreduceExecutionError.INPUT_PARAM_NULL,"The input param context is null.");

        String[] attempts = ConfigurationUtils.getTaskAttempt(context);
        String fileName = null;
        if(attempts != null && attempts.length == ConfigurationUtils.TASK_ATTEMPT_PARTS)
        {
            fileName = new StringBuffer().append(ConfigurationUtils.getDirtyDataDir(context)).append(".dat").toString();
        }
        LOG.info("row count file name: {}" ,fileName);

        return fileName;
    }

    /**
     * Returns the configured file operation type for existing target files, ERROR when none is set.
     */
    public static FileOprType getFileOprType(Configuration conf) {
        Preconditions.checkNotNull(conf, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param conf is null.");
        // The cast requires the framework job configuration to be an ImportJobConfiguration; any
        // other type fails here with a ClassCastException.
        ImportJobConfiguration jobConfFramework = (ImportJobConfiguration)ConfigurationUtils
                .getConfigFrameworkJob(conf);
        FileOprType fileOprType = jobConfFramework.output.fileOprType;
        if (fileOprType == null){
            fileOprType = FileOprType.ERROR;
        }

        return fileOprType;
    }

    /**
     * For each file or empty directory under srcPath, the text after srcPath is appended to
     * outputPath. For example, src "/tmp/o" and child "/tmp/o/a/b.txt" give "<out>//a/b.txt". A
     * free target is renamed into place and missing parents are created first. An occupied target
     * goes to dealFileWithoutAppend.
     */
    public static void moveFile(HDFSClient hdfsClient,Path srcPath, Path outputPath
            , FileOprType fileOprType,String mapReduceJobID) {
        Preconditions.checkNotNull(hdfsClient, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param hdfsClient is null.");
        Preconditions.checkNotNull(srcPath, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param srcPath is null.");
        Preconditions.checkNotNull(outputPath, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param outputPath is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(mapReduceJobID), MapreduceExecutionError.INPUT_PARAM_NULL, "The input param mapReduceJobID is null.");
        // A null type is treated as ERROR, so the first clash aborts the commit.
        if (fileOprType == null){
            fileOprType = FileOprType.ERROR;
        }

        List<String> childFiles = hdfsClient.findAllFilesAndEmptyDirs(srcPath);
        String srcDir = srcPath.toString();
        String targetDir = outputPath.toString();
        for (String childFile : childFiles){
            String tmpFile = StringUtils.substringAfter(childFile, srcDir);
            Path newFilePath = new Path(targetDir + "/" + tmpFile);
            Path newFileParentPath = newFilePath.getParent();
            if (! hdfsClient.fileExist(newFileParentPath)){
                hdfsClient.mkdir(newFileParentPath.toString(), null);
            }

            if (! hdfsClient.fileExist(newFilePath)){
                if (! hdfsClient.rename(new Path(childFile), newFilePath)) {
                    throw new SqoopException(MapreduceExecutionError.COMMIT_JOB_FAILURE, String.format(
                            "Failed to rename the source file %s to the dest file %s.", childFile, newFilePath));
                }
            } else {
                // APPEND clashes are left in the source directory here; moveFileForAppend and
                // dealFileWithAppend handle them.
                if (! fileOprType.equals(FileOprType.APPEND)){
                    dealFileWithoutAppend(hdfsClient, outputPath, new Path(childFile), newFilePath, fileOprType, mapReduceJobID);
                }
            }
        }

        // Runs after every child has been handled, deleting the OVERRIDE backups that were made
        // along the way.
        afterMoveFile(hdfsClient, outputPath, fileOprType);
    }

    /**
     * Moves free targets the same way moveFile does. When the target is an existing file, the
     * source path is added to the caller's appendFiles list instead, for dealFileWithAppend to
     * merge. When the target is an existing directory, the child is left where it is. No prefix
     * cleanup happens here.
     */
    public static void moveFileForAppend(HDFSClient hdfsClient,Path srcPath, Path outputPath
            , List<String> appendFiles) {
        Preconditions.checkNotNull(hdfsClient, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param hdfsClient is null.");
        Preconditions.checkNotNull(srcPath, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param srcPath is null.");
        Preconditions.checkNotNull(outputPath, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param outputPath is null.");

        List<String> childFiles = hdfsClient.findAllFilesAndEmptyDirs(srcPath);
        String srcDir = srcPath.toString();
        String targetDir = outputPath.toString();
        for (String childFile : childFiles){
            String tmpFile = StringUtils.substringAfter(childFile, srcDir);
            Path newFilePath = new Path(targetDir + "/" + tmpFile);
            Path newFileParentPath = newFilePath.getParent();
            if (! hdfsClient.fileExist(newFileParentPath)){
                hdfsClient.mkdir(newFileParentPath.toString(), null);
            }

            if (! hdfsClient.fileExist(newFilePath)){
                if (! hdfsClient.rename(new Path(childFile), newFilePath)) {
                    throw new SqoopException(MapreduceExecutionError.COMMIT_JOB_FAILURE, String.format(
                            "Failed to rename the source file %s to the dest file %s.", childFile, newFilePath));
                }
            } else {
                if (hdfsClient.isFile(newFilePath)){
                    appendFiles.add(childFile);
                }
            }
        }
    }


    /**
     * Resolves a clash for every type except append. Files already moved by earlier loop
     * iterations stay in the target when this throws.
     */
    private static void dealFileWithoutAppend(HDFSClient hdfsClient, Path outputPath, Path srcFilePath
            , Path targetFilePath, FileOprType fileOprType, String mapReduceJobID) {
        String prefix = getFileOprPrefix(fileOprType);

        // existing target directories are left as they are
        if(hdfsClient.isDirectory(targetFilePath)){
            return;
        }

        switch (fileOprType) {
            case APPEND:
                //不处理
                break;
            case OVERRIDE:
            {
                // OVERRIDE first renames the existing target to a sibling such as
                // "OVERRIDE_SUCCESS_part-0". Only then can the source take its name. The backup is
                // deleted by afterMoveFile on success or renamed back by restoreSameNameFile on
                // failure.
                renameLocalFile(hdfsClient, targetFilePath, prefix);
                if (! hdfsClient.rename(srcFilePath, targetFilePath)) {
                    throw new SqoopException(MapreduceExecutionError.COMMIT_JOB_FAILURE, String.format(
                            "Failed to rename the source file %s to the dest file %s.", srcFilePath, targetFilePath));
                }
            }
            break;
            case RENAME:
            {
                // RENAME keeps the existing file and puts the source beside it under a
                // job-suffixed name, which restoreSameNameFile finds by that suffix. If rename
                // returns false, for example because that name is also taken, the commit fails.
                String fileName = targetFilePath.getName();
                String newFileName = getNewName(fileName, mapReduceJobID);
                Path newFilePath = new Path(targetFilePath.getParent().toString() + "/" + newFileName);
                if (! hdfsClient.rename(srcFilePath, newFilePath)){
                    throw new SqoopException(MapreduceExecutionError.COMMIT_JOB_FAILURE, String.format(
                            "Failed to rename the source file %s to the dest file %s.", srcFilePath, newFilePath));
                }
            }
            break;
            // IGNORE leaves both the existing target and the source file untouched.
            case IGNORE:
                //不处理
                break;
            case ERROR:
                throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String.format("The target path %s already exist", targetFilePath));
            default:
                throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String.format("The fileOprType %s is illegal.", fileOprType));
        }
    }

    /**
     * Merges every collected clash into its target using ten AppendFileThread workers, all sharing
     * the same appendFiles list. The tag file exists for the whole run. It is deleted, followed by
     * the APPEND_SUCCESS_ backups, only after every worker has finished without error.
     */
    public static void dealFileWithAppend(HDFSClient hdfsClient,Path outputPath, List<String> appendFiles, String tempPathPrefix) {
        Preconditions.checkNotNull(hdfsClient, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param hdfsClient is null.");
        Preconditions.checkNotNull(appendFiles, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param appendFiles is null.");
        Preconditions.checkNotNull(outputPath, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param outputPath is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(tempPathPrefix), MapreduceExecutionError.INPUT_PARAM_NULL, "The input param tempPathPrefix is null.");

        int threadNum = 10;

        // A cached pool starts a new thread whenever none is idle, so all ten submitted workers
        // can run at once.
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("Append-File-Thread-Pool").build());
        createAppendTagFile(hdfsClient, outputPath);
        // The static index shared by the workers is set before any of them is submitted, because a
        // worker may start running as soon as submit is called.
        AppendFileThread.setIndex(0);
        List<Future<?>> results = new ArrayList<Future<?>>();
        for (int i = 0;i < threadNum; i++){
            AppendFileThread appendThread = new AppendFileThread(hdfsClient, outputPath, appendFiles, tempPathPrefix);
            appendThread.setName("Append-File-Thread-" + i);
            results.add(executor.submit(appendThread));
        }

        // shutdown refuses new tasks but lets the submitted ones finish. The loop polls every ten
        // seconds with no overall time limit.
        executor.shutdown();
        try {
            while (!executor.awaitTermination(10, TimeUnit.SECONDS)) {

            }
        } catch (InterruptedException e) {
            // When interrupted, the workers are interrupted as well and the interrupt is kept for
            // the caller. The tag file and any prefixed backups stay in place for
            // restoreSameNameFile to handle.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
            throw new SqoopException(MapreduceExecutionError.COMMIT_JOB_FAILURE,
                    String.format("Failed to append the source paths to the dest path %s.", outputPath));
        }

        // A failed append leaves its backup for restoreSameNameFile instead of deleting it.
        for (Future<?> result : results) {
            // get rethrows a worker's exception wrapped in ExecutionException. The first failing
            // future aborts the commit, and the tag file is left behind.
            try {
                result.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new SqoopException(MapreduceExecutionError.COMMIT_JOB_FAILURE,
                        String.format("Failed to append the source paths to the dest path %s.", outputPath), e);
            }
        }

        // Reached only when no worker failed, so the tag file is never removed while a merge is
        // incomplete.
        deleteAppendTagFile(hdfsClient, outputPath);
        afterMoveFile(hdfsClient, outputPath, FileOprType.APPEND);
    }

    /**
     * Deletes every file or empty directory under outputPath whose name starts with the type's
     * prefix, whatever created it. For APPEND the prefix is "APPEND_SUCCESS_". Any failed delete
     * throws.
     */
    private static void afterMoveFile(HDFSClient hdfsClient, Path outputPath, FileOprType fileOprType){
        List<String> childFiles = hdfsClient.findAllFilesAndEmptyDirs(outputPath);
        String prefix = getFileOprPrefix(fileOprType);
        for (String childFile : childFiles){
            Path childPath = new Path(childFile);
            String childName = childPath.getName();

            if (childName.startsWith(prefix)){
                if (! hdfsClient.delete(childPath, true)){
                    throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0030, childPath.toString());
                }
            }
        }
    }

    /**
     * Idempotent: an existing marker is kept, and only a failed touch throws.
     */
    private static void createAppendTagFile(HDFSClient hdfsClient, Path outputPath) {
        Preconditions.checkNotNull(hdfsClient, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param hdfsClient is null.");
        Preconditions.checkNotNull(outputPath, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param outputPath is null.");

        String _appendFile = outputPath.toString() + "/" + _APPEND_FILE;
        if (hdfsClient.fileExist(new Path(_appendFile))){
            return;
        }

        LOG.info("append file : {}",_appendFile);
        if (! hdfsClient.touchFile(_appendFile)){
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, "Failed to touch the append mark file " + _appendFile);
        }
    }

    /**
     * A missing marker is not an error, so this can run after a commit in which no append
     * happened.
     */
    private static void deleteAppendTagFile(HDFSClient hdfsClient, Path outputPath) {
        Preconditions.checkNotNull(hdfsClient, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param hdfsClient is null.");
        Preconditions.checkNotNull(outputPath, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param outputPath is null.");

        Path _appendFilePath = new Path(outputPath.toString() + "/" + _APPEND_FILE);
        if (! hdfsClient.fileExist(_appendFilePath)){
            return;
        }

        if (! hdfsClient.delete(_appendFilePath, true)){
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, "Failed to delete the append mark file " + _appendFilePath.toString());
        }
    }

    /**
     * Inserts "_" plus the job id before the last dot. For example, "a.tar.gz" with "job_1_2"
     * gives "a.tar_job_1_2.gz", and ".hidden" (dot at 0) gives "_job_1_2.hidden". A name without a
     * dot gets the suffix at the end.
     */
    private static String getNewName(String fileName, String mapReduceJobID) {
        if (StringUtils.isEmpty(mapReduceJobID)){
            throw new SqoopException(MapreduceExecutionError.COMMIT_JOB_FAILURE,
                    "Can not find current executing map reduce ID.");
        }

        if (! fileName.contains(".")){
            return fileName + "_" + mapReduceJobID;
        }

        int dotIndex = fileName.lastIndexOf(".");
        return fileName.substring(0, dotIndex) + "_" + mapReduceJobID + fileName.substring(dotIndex);
    }

    /**
     * Builds "<TYPE>_SUCCESS_", for example "OVERRIDE_SUCCESS_". A null type throws
     * NullPointerException from name().
     */
    public static String getFileOprPrefix(FileOprType fileOprType){
        return new StringBuilder().append(fileOprType.name()).append("_SUCCESS").append("_").toString();
    }

    /**
     * Renames a file to a sibling named prefix plus its own name and returns that backup path. A
     * false rename result throws, so the caller never proceeds with the original still in place.
     */
    public static Path renameLocalFile(HDFSClient hdfsClient, Path localFilePath, String prefix) {
        Preconditions.checkNotNull(hdfsClient, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param hdfsClient is null.");
        Preconditions.checkNotNull(localFilePath, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param localFilePath is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(prefix), MapreduceExecutionError.INPUT_PARAM_NULL, "The input param prefix is null.");

        String srcFileName = localFilePath.getName();
        String backupFileName = prefix + srcFileName;
        Path backupFilePath = new Path(localFilePath.getParent().toString() + "/" + backupFileName);
        if (! hdfsClient.rename(localFilePath, backupFilePath)) {
            throw new SqoopException(MapreduceExecutionError.COMMIT_JOB_FAILURE, String.format(
                    "Failed to rename the source file %s to the dest file %s.", localFilePath, backupFilePath));
        }

        return backupFilePath;
    }

    // when failed, need to restore the data
    public static void restoreSameNameFile(HDFSClient hdfsClient, Path outputPath,
                                             FileOprType fileOprType, String mapReduceJobID) {
        Preconditions.checkNotNull(hdfsClient, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param hdfsClient is null.");
        Preconditions.checkNotNull(outputPath, MapreduceExecutionError.INPUT_PARAM_NULL, "The input param outputPath is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(mapReduceJobID), MapreduceExecutionError.INPUT_PARAM_NULL, "The input param mapReduceJobID is null.");

        // A null type becomes ERROR, for which no entry is touched; only the tag file is removed.
        if (fileOprType == null){
            fileOprType = FileOprType.ERROR;
        }

        // Each entry under outputPath is examined. Return values of delete and rename are ignored
        // below, so one failed restore does not stop the rest.
        List<String> childFiles = hdfsClient.findAllFilesAndEmptyDirs(outputPath);
        String prefix = getFileOprPrefix(fileOprType);
        for (String childFile : childFiles){
            Path childPath = new Path(childFile);
            String childName = childPath.getName();
            switch (fileOprType) {
                case ERROR:
                case IGNORE:
                    //不处理
                    break;
                case OVERRIDE:
                case APPEND:
                {
                    // For example, "OVERRIDE_SUCCESS_a.txt" causes the new "a.txt" to be deleted,
                    // and the backup is then renamed back to "a.txt", bringing back the file that
                    // existed before the commit.
                    if (childName.startsWith(prefix)){
                        // A name equal to the prefix would give an empty original name, so it is
                        // skipped with a warning.
                        if (childName.length() == prefix.length()) {
                            LOG.warn("File name is in conflict with prefix name : {}", prefix);
                            break;
                        }
                        String srcFileName = childName.substring(prefix.length());
                        Path srcFilePath = new Path(childPath.getParent().toString() + "/" + srcFileName);
                        hdfsClient.delete(srcFilePath, true);
                        hdfsClient.rename(childPath, srcFilePath);
                    }
                }
                break;
                case RENAME:{
                    if (StringUtils.isEmpty(mapReduceJobID)){
                        throw new SqoopException(MapreduceExecutionError.COMMIT_JOB_FAILURE,
                                "Can not find current executing map reduce ID.");
                    }

                    // RENAME only added job-suffixed copies, so deleting any entry whose name
                    // contains the job id removes this job's output and leaves the earlier files
                    // as they were.
                    if (childName.contains(mapReduceJobID)){
                        LOG.info("delete rename file, {}", childName);
                        hdfsClient.delete(childPath, true);
                    }
                }
                break;
                default:
                    break;
            }
        }

        //has restore finish, delete append file finally
        deleteAppendTagFile(hdfsClient, outputPath);
    }

}
