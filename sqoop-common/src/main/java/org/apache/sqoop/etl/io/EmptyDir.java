/*
 * Base for a step that makes an empty directory on the target; subclasses get the Hadoop
 * configuration, output path and map task attempt id from the constructor.
 */
package org.apache.sqoop.etl.io;

import org.apache.hadoop.conf.Configuration;

/**
 * Recreates an empty source directory on the target.
 */
public abstract class EmptyDir {

  protected Configuration conf;

  protected String outputPath;

  protected String mapTaskAttemptId;

  public EmptyDir(Configuration conf, String outputPath, String mapTaskAttemptId) {
    this.conf = conf;
    this.outputPath = outputPath;
    this.mapTaskAttemptId = mapTaskAttemptId;
  }

  public abstract void mkdir(String targetDir);
}
