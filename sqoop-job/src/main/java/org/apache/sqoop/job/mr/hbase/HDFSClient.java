/*
 * Wraps one Hadoop FileSystem, obtained once from the job configuration, behind checked file
 * operations. Every method rejects null or blank arguments through Preconditions. Every method
 * also turns any exception from the file system into a SqoopException with MAPRED_EXEC_0028, so
 * callers handle one error type. fileExist is the building block the other operations call first:
 * rename, touchFile, delete and mkdir each look at what is already there, then skip, return or
 * throw. The constructor must succeed before any other call, since every operation goes through
 * the same fs field.
 */
package org.apache.sqoop.job.mr.hbase;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.utils.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSClient {

  private static Logger LOG = LoggerFactory.getLogger(HDFSClient.class);

  /**
   * Set only by the constructor and used by every operation; nothing here closes it.
   */
  private FileSystem fs = null;

  public HDFSClient(final Configuration conf) {
    Preconditions.checkNotNull(conf,
        MapreduceExecutionError.MAPRED_EXEC_0028,
        "the conf for creating HDFSClient is null.");

    try {
      // FileSystem.get may return an instance cached for the same scheme, authority and user, so
      // it can be shared with other code in the process.
      fs = FileSystem.get(conf);
    } catch (Exception e) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
          "Failed to get the HDFS filesystem", e);
    }
  }

  public boolean fileExist(final Path path) {
    Preconditions.checkNotNull(path,
        MapreduceExecutionError.MAPRED_EXEC_0028,
        "the file path is null.");

    try {
      return fs.exists(path);
    } catch (Exception e) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
          String.format("Failed to get the file %s status", path), e);
    }
  }

  public boolean isFile(final Path fileName) {
    Preconditions.checkNotNull(fileName,
        MapreduceExecutionError.MAPRED_EXEC_0028,
        "the file fileName is null.");

    try {
      return fs.isFile(fileName);
    } catch (Exception e) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
          String.format("Failed to get the file %s type", fileName), e);
    }
  }

  public boolean isDirectory(final Path fileName) {
    Preconditions.checkNotNull(fileName,
        MapreduceExecutionError.MAPRED_EXEC_0028,
        "the file fileName is null.");

    try {
      return fs.isDirectory(fileName);
    } catch (Exception e) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
          String.format("Failed to get the file %s type", fileName), e);
    }
  }

  public boolean rename(final Path srcFile, final Path targetFile) {

    Preconditions.checkNotNull(srcFile,
        MapreduceExecutionError.MAPRED_EXEC_0028,
        "the file srcFile is null.");
    Preconditions.checkNotNull(targetFile,
        MapreduceExecutionError.MAPRED_EXEC_0028,
        "the file targetFile is null.");

    LOG.debug(String.format("Rename the source file %s to the new file %s",
        srcFile, targetFile));

    // The checks run in a fixed order. A missing source throws, an existing plain-file target
    // throws, and an existing directory target returns false without renaming. Any other existing
    // target throws. Only when the target is absent does the real rename run, and its own result
    // is returned.
    if (!fileExist(srcFile)) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
          String.format("The source file %s does not exist", srcFile));
    }

    if (fileExist(targetFile)) {
      if (isFile(targetFile)) {
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
            String.format("The target file %s already exist", targetFile));
      } else if (isDirectory(targetFile)) {
        // Nothing is renamed onto an existing directory.
        return false;
      } else {
        throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
            String.format("The target file %s is not legal", targetFile));
      }
    }

    try {
      return fs.rename(srcFile, targetFile);
    } catch (Exception e) {
      LOG.error("Rename file failed", e);
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String
          .format("Failed to rename the source file %s to the new file %s",
              srcFile, targetFile), e);
    }
  }

  public boolean touchFile(final String fileName) {

    Preconditions.checkArgument(StringUtils.isNotBlank(fileName),
        MapreduceExecutionError.MAPRED_EXEC_0028,
        "the file name is empty.");

    Path filePath = new Path(fileName);

    // An existing path counts as success and is left alone, whether it is a file or a directory,
    // so true does not mean this call created it.
    if (fileExist(filePath)) {
      LOG.info("The file {} already exist.", fileName);
      return true;
    }

    try {
      // When the file is not there beforehand, createNewFile's own true or false result is passed
      // straight back.
      return fs.createNewFile(new Path(fileName));
    } catch (Exception e) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028, String
          .format("Failed to touch the file %s", fileName), e);
    }
  }

  public boolean delete(final Path path, final boolean isRecursive) {

    Preconditions.checkNotNull(path,
        MapreduceExecutionError.MAPRED_EXEC_0028,
        "the file path is null.");

    LOG.debug("Delete the HDFS path " + path);

    // A missing path is treated as already deleted: it returns true with a warning and no delete
    // call is made.
    if (!fileExist(path)) {
      LOG.warn(String.format(
          "The file %s does not exist and needn't to delete.", path));
      return true;
    }

    try {
      // The boolean from fs.delete is ignored; success is judged by the existence check that
      // follows instead.
      fs.delete(path, isRecursive);
    } catch (Exception e) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
          "Failed to delete the path " + path, e);
    }

    // A path still present after the call returns false rather than throwing.
    if (fileExist(path)) {
      LOG.error("Failed to delete the path " + path);
      return false;
    }

    return true;
  }

  public void mkdir(String path, FsPermission permission) {

    // Blank names are refused before a Path is built; the Path overload then does the work.
    Preconditions.checkArgument(StringUtils.isNotBlank(path),
        MapreduceExecutionError.MAPRED_EXEC_0028,
        "the file path is empty.");

    Path inputPath = new Path(path);
    mkdir(inputPath, permission);
  }

  public void mkdir(Path inputPath, FsPermission permission) {
    // An existing path, even a plain file, makes this a no-op. Otherwise either an exception or a
    // false result throws, so a normal return means the directory was created.
    if (fileExist(inputPath)) {
      LOG.debug("The path {} already exist.", inputPath);
      return;
    }

    boolean isSuccessful = false;
    try {
      // With no permission, the file system's default permission and umask apply. With one, the
      // static FileSystem.mkdirs creates the directory and then sets exactly that permission on
      // it, so the umask does not narrow it.
      if (permission == null) {
        isSuccessful = fs.mkdirs(inputPath);
      } else {
        isSuccessful = FileSystem.mkdirs(fs, inputPath, permission);
      }
    } catch (Exception e) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
          "Failed to mkdir the path " + inputPath, e);
    }

    if (!isSuccessful) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0028,
          "Failed to mkdir the path " + inputPath);
    }
  }
}
