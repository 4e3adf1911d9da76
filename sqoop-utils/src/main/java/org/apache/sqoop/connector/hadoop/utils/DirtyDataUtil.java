package org.apache.sqoop.connector.hadoop.utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;
import org.apache.sqoop.common.ImmutableContext;
import org.apache.sqoop.connector.hadoop.security.SecurityUtils;
import org.apache.sqoop.job.etl.TransferableContext;

/**
 * dirtyLines and the output stream are shared by every method with no locking.
 */
public class DirtyDataUtil {
  /**
   * Null means the next writeDirtyToFS creates the file anew; it stays open across flushes until a
   * close.
   */
  private BufferedOutputStream dirtyBufferedOutputStream = null;
  private List<String> dirtyLines = new ArrayList<String>();
  /**
   * A queue of 65,536 lines triggers a write from writeDirtyData; shorter queues stay in memory
   * until writeDirtyToFS is called directly.
   */
  private final static int LINES_TO_FLUSH = 64 * 1024;
  private String rootDirtyPath = null;
  private String dirtyFile = null;
  private TransferableContext context = null;
  public static final String PREFIX_CONFIG = "org.apache.sqoop.job.";
  public static final String JOB_ETL_TASK_ATTEMPT = PREFIX_CONFIG + "etl.task.attempt";
  public static final String JOB_ETL_MAX_ERROR_RECORD_NUM = PREFIX_CONFIG + "etl.max.error.record.count";
  public static final String JOB_ETL_DIRTY_DATA_DIR = PREFIX_CONFIG + "etl.dirty.data.dir";

  public static final String JOB_DEFAULT_DOAS = "org.apache.sqoop.security.authentication.enable.doAs";

  /**
   * A 1 MiB buffer sits between the line writes and the filesystem stream.
   */
  public static final int JOB_BINARY_BUFFER_SIZE = 1024 * 1024;
  /**
   * Read from the context key JOB_DEFAULT_DOAS, while needDoAs comes from the caller;
   * writeDirtyToFS uses a proxy user only when both are true.
   */
  private boolean doAs = false;
  private boolean needDoAs = false;

  private final static Logger LOG = Logger.getLogger(DirtyDataUtil.class);

  public static final String FILE_SEPARATOR = "/";
  private static final String ATTEMPT_SEPARATOR = "_";
  public static final String JOB_ETL_NAME = "etl.job.name";

  public DirtyDataUtil(TransferableContext context, boolean needDoAs) {
    this.context = context;
    this.needDoAs = needDoAs;
    this.doAs = context.getContext().getBoolean(JOB_DEFAULT_DOAS, false);

    LOG.info("needDoAs:" + needDoAs + ",doAs:" + doAs);
  }

  /**
   * If filePath, the dirty directory, the job name or the task attempt is empty, it returns and
   * leaves the previous location and any open file as they were.
   */
  public void initDirtyPath(String filePath) {
    if (StringUtils.isEmpty(filePath)) {
      LOG.error("filePath is empty.");
      return;
    }
    String dirtyDataStoredHome = this.context.getContext().getString(JOB_ETL_DIRTY_DATA_DIR);
    String jobName = this.context.getContext().getString(JOB_ETL_NAME);
    String taskAttempt = this.context.getContext().getString(JOB_ETL_TASK_ATTEMPT);
    StringBuilder builder = new StringBuilder();
    builder.append("dirtyDataStoredHome:").append(dirtyDataStoredHome);
    builder.append(",taskAttempt:").append(taskAttempt);
    builder.append(",jobName:").append(jobName);
    builder.append(",filePath:").append(filePath);
    LOG.info(builder.toString());
    if (StringUtils.isEmpty(dirtyDataStoredHome) || StringUtils.isEmpty(taskAttempt) || StringUtils.isEmpty(jobName)) {
      LOG.error("param is empty.");
      return;
    }
    // Lines still in dirtyLines go to the current file, which is then closed so that the next
    // write opens a file at the new path.
    writeDirtyToFS(true);
    // Closes a stream the call above left open, such as when its own write or close threw, since
    // those errors are only logged.
    if (null != this.dirtyBufferedOutputStream) {
      try {
        this.dirtyBufferedOutputStream.close();
        this.dirtyBufferedOutputStream = null;
      } catch (IOException e) {
        LOG.error("Close/flush dirty data stream failed", e);
      }
    }

    // Example: dir /dirty, job j and attempt a_b_c_d_e give rootDirtyPath /dirty/j/b_c/d_e, and
    // the file is written at /dirty/j/b_c/d_e/<filePath>.
    dirtyDataStoredHome = dirtyDataStoredHome + FILE_SEPARATOR + jobName;
    this.rootDirtyPath = getDirtyDataStoredPath(dirtyDataStoredHome, taskAttempt);
    this.dirtyFile = filePath;
  }

  /**
   * Turns filePath into a path relative to inputPath through generateDirtFile before setting the
   * location.
   */
  public void initDirtyPath(String inputPath, String filePath) {
    if (StringUtils.isEmpty(inputPath) || StringUtils.isEmpty(filePath)) {
      LOG.error("inputPath or filePath is empty.");
      return;
    }
    this.initDirtyPath(generateDirtFile(inputPath, filePath));
  }


  public void writeDirtyData(Object[] content) {
    if (null == content || content.length == 0) {
      LOG.error("param of writeDirtyData Object[] is empty.");
      return;
    }
    if (StringUtils.isEmpty(this.rootDirtyPath) || StringUtils.isEmpty(this.dirtyFile)) {
      LOG.info("rootDirtyPath or dirtyFile is empty.");
      return;
    }
    // Each value, null included, is rendered by String.valueOf and followed by ", ", so [1, x,
    // null] becomes "1, x, null, ".
    StringBuilder builder = new StringBuilder();
    for (Object temp : content) {
      builder.append(String.valueOf(temp));
      builder.append(", ");
    }
    this.writeDirtyData(builder.toString());
  }

  public void writeDirtyData(String[] content) {
    if (null == content || content.length == 0) {
      LOG.error("param of writeDirtyData String[] is empty.");
      return;
    }
    if (StringUtils.isEmpty(this.rootDirtyPath) || StringUtils.isEmpty(this.dirtyFile)) {
      LOG.info("rootDirtyPath or dirtyFile is empty.");
      return;
    }
    // Parts are joined with no separator between them.
    StringBuilder builder = new StringBuilder();
    for (String temp : content) {
      builder.append(temp);
    }
    this.writeDirtyData(builder.toString());
  }

  public void writeDirtyData(String content) {
    if (StringUtils.isEmpty(content)) {
      LOG.error("param of writeDirtyData is empty.");
      return;
    }
    if (StringUtils.isEmpty(this.rootDirtyPath) || StringUtils.isEmpty(this.dirtyFile)) {
      LOG.info("rootDirtyPath or dirtyFile is empty.");
      return;
    }
    // The line is only queued here; it reaches the file when the queue fills or when
    // writeDirtyToFS is called, so a caller that never closes can leave the tail unwritten.
    this.dirtyLines.add(content);

    if (this.dirtyLines.size() < LINES_TO_FLUSH) {
      return;
    }

    // false flushes but keeps the stream open, so later batches go to the same file.
    this.writeDirtyToFS(false);
  }

  public void writeDirtyToFS(final boolean bClose) {
    // With no line pending, an open stream still goes on to be closed (a flush emptied the buffer).
    if (this.dirtyLines.isEmpty() && this.dirtyBufferedOutputStream == null) {
      return;
    }

    if (StringUtils.isEmpty(this.rootDirtyPath) || StringUtils.isEmpty(this.dirtyFile)) {
      LOG.info("rootDirtyPath or dirtyFile is empty.");
      return;
    }
    LOG.info("writeDirtyToFS enter, close:" + bClose);

    PrivilegedExceptionAction<Void> action = new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run()
        throws Exception {
        Path dirtyFilePath = new Path(DirtyDataUtil.this.rootDirtyPath, DirtyDataUtil.this.dirtyFile);
        try {
          // Created on the first batch after initDirtyPath or a close; create with overwrite true
          // replaces an existing file at that path.
          if (DirtyDataUtil.this.dirtyBufferedOutputStream == null) {
            Configuration conf = new Configuration();
            DirtyDataUtil.contextToConfiguration(context.getContext(), conf);
            FileSystem fileSystem = FileSystem.get(conf);
            FSDataOutputStream stream = fileSystem.create(dirtyFilePath, true);
            DirtyDataUtil.this.dirtyBufferedOutputStream = new BufferedOutputStream(stream, JOB_BINARY_BUFFER_SIZE);
          }
          for (String line : DirtyDataUtil.this.dirtyLines) {
            try {
              // Each line gets a newline and is encoded by getBytes() with the platform default
              // charset.
              line = line + '\n';
              DirtyDataUtil.this.dirtyBufferedOutputStream.write(line.getBytes());
            } catch (IOException e) {
              LOG.error("Write ditry data failed");
              break;
            }
          }

          LOG.info("Write ditry data:" + DirtyDataUtil.this.dirtyLines.size() + " to ditry dir:" + DirtyDataUtil.this.rootDirtyPath);
          DirtyDataUtil.this.dirtyLines.clear();

          if (null != DirtyDataUtil.this.dirtyBufferedOutputStream) {
            // true ends the file; false only pushes the buffer down to the filesystem stream.
            if (bClose) {
              DirtyDataUtil.this.dirtyBufferedOutputStream.close();
              DirtyDataUtil.this.dirtyBufferedOutputStream = null;
            } else {
              DirtyDataUtil.this.dirtyBufferedOutputStream.flush();
            }
          }
        } catch (Exception e) {
          // Errors are logged, not thrown, so a failed dirty write never fails the task.
          LOG.error("Error occurs during writer dirty data, File path:" + dirtyFilePath, e);
        }
        return null;
      }
    };

    try {
      // The proxy user comes from SecurityUtils with the context's delegation tokens loaded;
      // otherwise the action runs directly in this thread as the current user.
      if (needDoAs && doAs) {
        UserGroupInformation ugi = SecurityUtils.createProxyUserAndLoadDelegationTokens(context);
        ugi.doAs(action);
      } else {
        action.run();
      }
    } catch (Exception e) {
      LOG.error("do as exception.", e);
    }
  }

  // Builds <home>/<part1>_<part2>/<part3>_<part4> from the "_"-separated task attempt id.
  private String getDirtyDataStoredPath(String dirtyDataStoredHome, String taskAttempt) {
    String jobDir = null;

    if (StringUtils.isBlank(dirtyDataStoredHome)) {
      LOG.error("the dirty data stored home is empty.");
      return null;
    }
    if (StringUtils.isBlank(taskAttempt)) {
      LOG.error("the taskAttempt is empty.");
      return null;
    }
    // jobDir is set only with at least five parts, and parts after the fifth are ignored:
    // a_b_c_d_e_f still gives b_c/d_e.
    String[] attempts = taskAttempt.split(ATTEMPT_SEPARATOR);
    if (null != attempts && attempts.length >= 5) {
      jobDir = new StringBuffer().append(attempts[1]).append(ATTEMPT_SEPARATOR).append(attempts[2]).append(FILE_SEPARATOR)
               .append(attempts[3]).append(ATTEMPT_SEPARATOR).append(attempts[4]).toString();
    }
    StringBuilder buffer = new StringBuilder();
    buffer.append(dirtyDataStoredHome).append(FILE_SEPARATOR).append(jobDir);
    return buffer.toString();
  }

  private String generateDirtFile(String rootPath, String extractorFile) {
    // When the input is the file itself only its last segment is kept: rootPath and extractorFile
    // both /in/x.txt give x.txt.
    if (rootPath.equals(extractorFile)) {
      return StringUtils.substringAfterLast(extractorFile, FILE_SEPARATOR);
    } else if (extractorFile.startsWith(rootPath)) {
      if (rootPath.endsWith(FILE_SEPARATOR)) {
        return StringUtils.substringAfter(extractorFile, rootPath);
      } else {
        return StringUtils.substringAfter(extractorFile, rootPath + FILE_SEPARATOR);
      }
    } else {
      LOG.error("Maybe somethin wrong, rootPath" + rootPath + ", extractorFile:" + extractorFile);
      // A path outside rootPath keeps its full path minus a leading slash: /other/c.txt gives
      // other/c.txt.
      return StringUtils.removeStart(extractorFile, FILE_SEPARATOR);
    }
  }

  /**
   * Copies every context entry into the Hadoop configuration, overwriting existing keys, so the
   * filesystem chosen by FileSystem.get and its settings come from the job context.
   */
  public static void contextToConfiguration(ImmutableContext context, Configuration configuration) {
    Iterator<Map.Entry<String, String>> iterator = context.iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      configuration.set(entry.getKey(), entry.getValue());
    }
  }

  /**
   * True when the limit is zero or negative, or when skippedRows has passed it: with a limit of
   * 10, 10 skipped rows return false and 11 return true.
   */
  public static boolean isReachMaxErrorCount(int configMaxErrorRecord, int skippedRows) {
    return configMaxErrorRecord <= 0 || (configMaxErrorRecord > 0 && skippedRows > configMaxErrorRecord);
  }
}
