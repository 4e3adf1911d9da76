package org.apache.sqoop.utils;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;

/**
 * The business file system of a job: an object store (OBS) when the key
 * loader.job.obs.filesystem names one, otherwise the default file system.
 */
public final class ObsUtils {

  public static final String OBS_FILESYSTEM = "loader.job.obs.filesystem";

  /** The object store's URI, blank when the job uses none. */
  public static String getObsStr(Configuration conf) {
    return conf.get(OBS_FILESYSTEM, "");
  }

  /** The default file system's URI. */
  public static String getHdfsStr(Configuration conf) {
    return conf.get("fs.defaultFS");
  }

  /** Points the default file system of conf at the object store, when there is one. */
  public static void setBusinessFileSystem(Configuration conf) {
    String obs = getObsStr(conf);
    if (StringUtils.isNotBlank(obs)) {
      conf.set("fs.defaultFS", obs);
    }
  }

  private ObsUtils() {
  }
}
