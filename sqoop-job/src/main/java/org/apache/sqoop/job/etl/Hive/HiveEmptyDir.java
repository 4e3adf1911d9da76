/*
 * Creates a directory on HDFS through HDFSClient after normalizing its name, using the
 * configuration kept by EmptyDir; the null second argument is passed through unchanged.
 */
package org.apache.sqoop.job.etl.Hive;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.etl.io.EmptyDir;
import org.apache.sqoop.job.mr.HDFSClient;
import org.apache.sqoop.utils.CommonTools;

public class HiveEmptyDir  extends EmptyDir {
  public HiveEmptyDir(Configuration conf, String outputPath, String mapTaskAttemptId) {
    super(conf, outputPath, mapTaskAttemptId);
  }

  public void mkdir(String targetDir) {
    targetDir = CommonTools.normalizeFileName(targetDir);
    HDFSClient hdfsClient = new HDFSClient(conf);
    hdfsClient.mkdir(targetDir, null);
  }
}
