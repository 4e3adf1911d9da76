/*
 * Appends temporary files onto matching files under an output directory, with several threads
 * sharing one static cursor into the file list. Each thread claims the next entry under a
 * class-wide lock and takes the part of its path after the temp directory. It then rebuilds the
 * target from the file that FileCommitUtils.renameLocalFile returns for it, followed by the
 * claimed file. setIndex must reset the cursor before a new set of threads starts.
 */
package org.apache.sqoop.job.mr;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.apache.sqoop.framework.configuration.FileOprType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * thread use multi append file
 */
public class AppendFileThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(AppendFileThread.class);

    private final HDFSClient hdfsClient;

    /**
     * files need to append
     */
    private List<String> appendFiles;
    private final Path outputPath;
    /**
     * prefix of the temp path
     */
    private final String tempPathPrefix;

    /**
     * file index
     */
    private static int index = 0;

    /**
     * construction
     *
     * @param hdfsClient HDFS client
     * @param outputPath the output path of the files
     * @param appendFiles file list need to process
     * @param tempPathPrefix temporary path prefix
     */
    AppendFileThread(HDFSClient hdfsClient, Path outputPath, List<String> appendFiles, String tempPathPrefix) {
        this.hdfsClient = hdfsClient;
        this.appendFiles = appendFiles;
        this.tempPathPrefix = tempPathPrefix;
        this.outputPath = outputPath;
    }

    @Override
    public void run() {
        LOG.info("{} start", getName());
        String childFile = null;
        String targetDir = outputPath.toString();
        String prefix = FileCommitUtils.getFileOprPrefix(FileOprType.APPEND);

        // The index is static, so every instance running at once draws from the same position; if
        // it was not reset to 0, the loop ends at once.
        while (index < appendFiles.size()) {
            synchronized (AppendFileThread.class) {
                // Another thread may take the last entry between the unlocked check and the lock;
                // continue then returns to the while test, which ends the loop.
                if (index >= appendFiles.size()) {
                    continue;
                }
                childFile = appendFiles.get(index);
                index++;
            }
            String tmpFile = getTmpFile(childFile);

            // Entries not below the temp prefix, or with no slash after it, are skipped.
            if (StringUtils.isEmpty(tmpFile)) {
                continue;
            }

            Path newFilePath = new Path(targetDir + "/" + tmpFile);
            if (hdfsClient.isDirectory(newFilePath)) {
                continue;
            }
            // Only when the returned path is a regular file is anything written; the target is
            // recreated and filled with that file's data followed by childFile's.
            Path newPath = FileCommitUtils.renameLocalFile(hdfsClient, newFilePath, prefix);
            if (hdfsClient.isFile(newPath)) {
                LOG.info("{} Start to append file [{}] to [{}]", getName(), childFile, newFilePath);
                hdfsClient.touchFile(newFilePath.toString());
                hdfsClient.appendFile(new Path[]{newPath, new Path(childFile)}, newFilePath);
            }
        }
        LOG.info("{} end", getName());
    }

    /**
     * get temp file path
     *
     * @param childFile file path
     * @return temp file path
     * sample: /user/hdfs/.sqoop/8b927d4f7ca84f5d87d92f90d63da300/data/201808/temp_201808_e4c3d375-48be-4967-8c48-b35f9f1e30c1/30.txt
     * output: 30.txt
     */
    private String getTmpFile(String childFile) {
        if (StringUtils.isEmpty(childFile) || StringUtils.isEmpty(tempPathPrefix)) {
            return null;
        }
        // Example: with a prefix such as temp_, the sample path matches at its temp_201808_…
        // directory. The next slash after it ends that directory, and the rest, 30.txt, is
        // returned. Deeper paths keep their subdirectories, such as a/30.txt.
        int prefixIndex = childFile.indexOf(tempPathPrefix);

        int tmpIndex = childFile.indexOf("/", prefixIndex + tempPathPrefix.length());
        if (tmpIndex <= 0) {
            return null;
        }

        return childFile.substring(tmpIndex + 1);
    }

    /**
     * Resets the shared cursor for all instances; call it before starting threads, not while they
     * run.
     */
    public static void setIndex(int index) {
        AppendFileThread.index = index;
    }
}
