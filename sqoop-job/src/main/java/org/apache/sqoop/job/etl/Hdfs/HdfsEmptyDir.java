/*
 * Creates a directory on HDFS, using an HDFSClient built from the inherited conf after passing the
 * target path through CommonTools.normalizeFileName; the constructor only forwards its arguments
 * to EmptyDir.
 */
package org.apache.sqoop.job.etl.Hdfs;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.etl.io.EmptyDir;
import org.apache.sqoop.job.mr.HDFSClient;
import org.apache.sqoop.utils.CommonTools;

public class HdfsEmptyDir extends EmptyDir {

    public HdfsEmptyDir(Configuration conf, final String outputPath, final String mapTaskAttemptId) {
        super(conf, outputPath, mapTaskAttemptId);
    }

    public void mkdir(String targetDir) {
        targetDir= CommonTools.normalizeFileName(targetDir);
        // A new client is built on every mkdir call.
        HDFSClient hdfsClient=new HDFSClient(conf);
        hdfsClient.mkdir(targetDir,null);
    }
}
