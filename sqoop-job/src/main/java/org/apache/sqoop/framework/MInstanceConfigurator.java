package org.apache.sqoop.framework;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/**
 * Logs the Hive settings that a job passes on to the metastore client.
 */
public final class MInstanceConfigurator {

  private static final Logger LOG = Logger.getLogger(MInstanceConfigurator.class);

  public static void logHiveConf(Configuration conf) {
    for (Map.Entry<String, String> entry : conf) {
      if (entry.getKey().startsWith("hive.")) {
        LOG.debug(entry.getKey() + "=" + entry.getValue());
      }
    }
  }

  private MInstanceConfigurator() {
  }
}
