/*
 * Wraps one Hadoop FileSystem, obtained from the Configuration in the constructor, with checked
 * helpers for existence tests, listing, renaming, copying, creating, deleting and appending paths.
 * Most methods validate their arguments with the project's Preconditions under MAPRED_EXEC_0028.
 * Most also turn filesystem exceptions into SqoopException with the same code and a message naming
 * the path. Several operations first consult fileExist, isFile or isDirectory, so the check and
 * the change that follows are separate filesystem calls, not one atomic step.
 */
package org.apache.sqoop.job.mr;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.utils.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSClient {
    private static Logger LOG = LoggerFactory.getLogger(HDFSClient.class);
    /**
     * Assigned only by the constructor and used by every method. FileSystem.get may return an
     * instance cached by Hadoop and shared with other users of the same configuration.
     */
    private FileSystem fs = null;

    /**
     * Rejects a null conf and wraps any failure of FileSystem.get, so construction either yields a
     * client with a filesystem or throws a SqoopException.
     */
    public HDFSClient(Configuration conf) {
        Preconditions.checkNotNull(conf, MapreduceExecutionError.MAPRED_EXEC_0028,
                "the conf for creating HDFSClient is null.");
        try {
            fs = FileSystem.get(conf);
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, "Failed to get the HDFS filesystem", e);
        }
    }

    public boolean fileExist(Path path) {
        Preconditions.checkNotNull(path, MapreduceExecutionError.MAPRED_EXEC_0028,
                "the file path is null.");
        try {
            return fs.exists(path);
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String.format("Failed to get the file %s status", path), e);
        }
    }

    /**
     * Returns only the immediate subdirectories of parentPath. Plain files are skipped and deeper
     * levels are not visited. A listing failure, such as a missing parent, is reported as
     * SqoopException.
     */
    public List<Path> findChildPath(Path parentPath) {
        Preconditions.checkNotNull(parentPath, MapreduceExecutionError.MAPRED_EXEC_0028,
                "the parent path is null.");
        List<Path> childPaths = new LinkedList<>();
        try {
            FileStatus[] filesStatus = fs.listStatus(parentPath);
            for (FileStatus fileStatus : filesStatus) {
                if (fileStatus.isDirectory()) {
                    childPaths.add(fileStatus.getPath());
                }
            }
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
                    String.format("Failed to get the child paths of the parent path %s.", parentPath), e);
        }
        LOG.debug("Get the child paths: {}", childPaths);
        return childPaths;
    }

    /**
     * Collects, as path strings, every file at any depth below parentPath and every directory that
     * has no children. Non-empty directories and the parent itself are never included.
     */
    public List<String> findAllFilesAndEmptyDirs(Path parentPath) {
        Preconditions.checkNotNull(parentPath, MapreduceExecutionError.MAPRED_EXEC_0028,
                "the parent path is null.");
        List<String> childs = new LinkedList<>();
        try {
            List<FileStatus> fileStatus = new LinkedList<>(Arrays.asList(fs.listStatus(parentPath)));
            FileStatus[] fileStatusArr = null;
            FileStatus status = null;
            // The list grows while it is read. Because i < fileStatus.size() is re-evaluated on
            // each pass, children appended at the end are visited later, giving a breadth-first
            // walk. Example: the parent holds dir a (containing file x), empty dir b and file c.
            // The list becomes [a, b, c, x] and the result is [b, c, x].
            for (int i = 0; i < fileStatus.size(); i++) {
                status = fileStatus.get(i);
                if (status.isDirectory()) {
                    fileStatusArr = fs.listStatus(status.getPath());
                    if (fileStatusArr == null || fileStatusArr.length == 0) {
                        childs.add(status.getPath().toString());
                    } else {
                        fileStatus.addAll(Arrays.asList(fileStatusArr));
                    }
                } else if (status.isFile()) {
                    childs.add(status.getPath().toString());
                }
            }

        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
                    String.format("Failed to get all the child files and the empty dirs of the parent path %s.", parentPath), e);
        }
        LOG.debug("Get the child files and empty dirs: {}", childs);
        return childs;
    }

    /**
     * Returns the filesystem URI as a string. No argument check or exception wrapping applies
     * here.
     */
    public String getUri() {
        return fs.getUri().toString();
    }

    public boolean isFile(Path fileName) {
        Preconditions.checkNotNull(fileName, MapreduceExecutionError.MAPRED_EXEC_0028,
                "the file fileName is null.");
        try {
            return fs.isFile(fileName);
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String.format("Failed to get the file %s type", fileName), e);
        }
    }

    public boolean isDirectory(Path fileName) {
        Preconditions.checkNotNull(fileName, MapreduceExecutionError.MAPRED_EXEC_0028,
                "the file fileName is null.");
        try {
            return fs.isDirectory(fileName);
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String.format("Failed to get the file %s type", fileName), e);
        }
    }

    /**
     * Requires srcFile to exist. If targetFile exists as a file, it throws; if it exists as a
     * directory, it returns true without calling fs.rename, leaving the source in place; any other
     * existing type throws. When the target is absent, fs.rename's boolean is returned, so false
     * can report a failure that raised no exception.
     */
    public boolean rename(Path srcFile, Path targetFile) {
        Preconditions.checkNotNull(srcFile, MapreduceExecutionError.MAPRED_EXEC_0028,
                "the file srcFile is null.");
        Preconditions.checkNotNull(targetFile, MapreduceExecutionError.MAPRED_EXEC_0028,
                "the file targetFile is null.");
        LOG.debug(String.format("Rename the source file %s to the new file %s", srcFile, targetFile));
        if (!fileExist(srcFile)) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String.format("The source file %s does not exist", srcFile));
        }
        if (fileExist(targetFile)) {
            if (isFile(targetFile)) {
                throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String.format("The target file %s already exist", targetFile));
            } else if (isDirectory(targetFile)) {
                return true;
            } else {
                throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String.format("The target file %s is not legal", targetFile));
            }
        }
        try {
            return fs.rename(srcFile, targetFile);
        } catch (Exception e) {
            LOG.error("Rename file failed", e);
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
                    String.format("Failed to rename the source file %s to the new file %s", srcFile, targetFile), e);
        }
    }

    /**
     * Keeps the local file (delSrc false) and replaces an existing destination (overwrite true).
     * Both arguments must be non-blank strings.
     */
    public void copyFromLocalFile(String localFile, String destPath) {
        Preconditions.checkArgument(StringUtils.isNotBlank(localFile), MapreduceExecutionError.MAPRED_EXEC_0028,
                "the local file name is empty.");
        Preconditions.checkArgument(StringUtils.isNotBlank(destPath), MapreduceExecutionError.MAPRED_EXEC_0028,
                "the dest file path is empty.");
        try {
            fs.copyFromLocalFile(false, true, new Path(localFile), new Path(destPath));
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String.format("Failed to copy the  local file %s to dest path %s", localFile, destPath), e);
        }
    }

    /**
     * An existing path, whether file or directory, counts as success and is left untouched.
     * Otherwise the method returns createNewFile's result, which is false if the path appeared
     * between the existence check and the create.
     */
    public boolean touchFile(String fileName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(fileName), MapreduceExecutionError.MAPRED_EXEC_0028,
                "the file name is empty.");
        Path filePath = new Path(fileName);
        if (fileExist(filePath)) {
            LOG.info("The file {} already exist.", fileName);
            return true;
        }
        try {
            return fs.createNewFile(new Path(fileName));
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String.format("Failed to touch the file %s", fileName), e);
        }
    }

    /**
     * A missing path counts as success. Success is judged by a second existence check after
     * fs.delete, not by its result, so false means the path is still there. Deleting a non-empty
     * directory with isRecursive false fails inside fs.delete and is wrapped in SqoopException.
     */
    public boolean delete(Path path, boolean isRecursive) {
        Preconditions.checkNotNull(path, MapreduceExecutionError.MAPRED_EXEC_0028,
                "the file path is null.");
        LOG.debug("Delete the HDFS path " + path);
        if (!fileExist(path)) {
            LOG.warn(String.format("The file %s does not exist and needn't to delete.", path));
            return true;
        }
        try {
            fs.delete(path, isRecursive);
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, "Failed to delete the path " + path, e);
        }
        if (fileExist(path)) {
            LOG.error("Failed to delete the path " + path);
            return false;
        }
        return true;
    }

    /**
     * Rejects blank strings, then delegates to the Path overload.
     */
    public void mkdir(String path, FsPermission permission) {
        Preconditions.checkArgument(StringUtils.isNotBlank(path), MapreduceExecutionError.MAPRED_EXEC_0028,
                "the file path is empty.");
        Path inputPath = new Path(path);
        mkdir(inputPath, permission);
    }

    /**
     * Returns silently if the path already exists, even as a file. With a null permission,
     * fs.mkdirs applies the filesystem's default. Otherwise the static FileSystem.mkdirs creates
     * the directory and then sets the given permission explicitly. A false result from either call
     * becomes a SqoopException, so a normal return means the path exists.
     */
    public void mkdir(Path inputPath, FsPermission permission) {
        if (fileExist(inputPath)) {
            LOG.debug("The path {} already exist.", inputPath);
            return;
        }
        boolean isSuccessful = false;
        try {
            if (permission == null) {
                isSuccessful = fs.mkdirs(inputPath);
            } else {
                isSuccessful = FileSystem.mkdirs(fs, inputPath, permission);
            }
        } catch (Exception e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, "Failed to mkdir the path " + inputPath, e);
        }
        if (!isSuccessful) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, "Failed to mkdir the path " + inputPath);
        }
    }

    /**
     * Appends the contents of each source file, in array order, to the end of tarPath, which must
     * already exist as a file because fs.append does not create it. Data moves through a 1 MiB
     * (1,048,576-byte) buffer, the same size passed as the stream buffer size. An empty source
     * array appends nothing and still returns true. Any IOException becomes a SqoopException, so
     * the method only ever returns true.
     */
    public boolean appendFile(Path[] srcPath, Path tarPath) {
        Preconditions.checkNotNull(srcPath, MapreduceExecutionError.MAPRED_EXEC_0028,
                "the src path is null.");
        // tarPath must be non-null, since getName is called on it; the check looks only at its
        // last name component.
        Preconditions.checkArgument(StringUtils.isNotBlank(tarPath.getName()), MapreduceExecutionError.MAPRED_EXEC_0028,
                "the target path is empty.");
        byte[] buffer = new byte[1024 * 1024];
        FSDataInputStream input = null;
        FSDataOutputStream output = null;
        int len;
        try {
            output = fs.append(tarPath, 1024 * 1024);
            for (Path path: srcPath) {
                input = fs.open(path, 1024 * 1024);
                len = 0;
                // read returns -1 at end of stream. Only the len bytes actually read are written,
                // because the last read usually fills less than the whole buffer.
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                // close each source before opening the next one
                IOUtils.closeQuietly(input);
            }
            output.flush();
            // Closing completes the appended data, so a failure here fails the append.
            output.close();
        } catch (IOException e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
                    String.format("Failed to append file from the source file  %s to the new file %s", Arrays.toString(srcPath), tarPath), e);
        } finally {
            // closeQuietly ignores null and swallows IOException, so closing both streams again
            // here is harmless after a normal run. It only matters when an exception left a stream
            // open.
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
        }
        return true;
    }
}
