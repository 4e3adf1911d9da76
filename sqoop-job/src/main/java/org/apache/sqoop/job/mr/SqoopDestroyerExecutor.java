/*
 * Reads a destroyer class name from the given property and instantiates it by name. It then calls
 * destroy with the job's success flag and a context that reads keys under
 * "loader.job.connector.context.". When the property is unset, the call only logs.
 */
package org.apache.sqoop.job.mr;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Destroyer;
import org.apache.sqoop.utils.ClassUtils;

/**
 * Runs the job's destroyer, if the configuration names one, when the job ends.
 */
public class SqoopDestroyerExecutor {

  public static final Logger LOG = Logger.getLogger(SqoopDestroyerExecutor.class);

  public static void executeDestroyer(boolean success, Configuration configuration, String propertyName) {
    String destroyerName = configuration.get(propertyName);
    if (destroyerName == null) {
      LOG.info("No destroyer is set by " + propertyName);
      return;
    }
    // A named class that does not implement Destroyer fails here with ClassCastException.
    Destroyer destroyer = (Destroyer) ClassUtils.instantiate(destroyerName);
    LOG.info("Executing destroyer " + destroyerName + " with success " + success);
    destroyer.destroy(success, new PrefixContext(configuration, "loader.job.connector.context."));
  }

  private SqoopDestroyerExecutor() {
  }
}
