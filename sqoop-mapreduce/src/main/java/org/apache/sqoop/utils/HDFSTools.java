package org.apache.sqoop.utils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File checks on the file system of a path.
 */
public class HDFSTools {

  private static final Logger LOG = LoggerFactory.getLogger(HDFSTools.class);

  private final Configuration conf;

  public HDFSTools(Configuration conf) {
    this.conf = conf;
  }

  /** False also when the file system can't be reached. */
  public boolean fileExist(Path path) {
    try {
      return path.getFileSystem(conf).exists(path);
    } catch (IOException e) {
      LOG.warn("Can't check {}", path, e);
      return false;
    }
  }
}
