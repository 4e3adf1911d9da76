package org.apache.sqoop.job.etl;

import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.model.MJob;

/**
 * Tells where a job reads from and where it writes to, as text such as "HDFS:/data/out".
 */
public abstract class Describer {

  public String getInputSource(MJob.Type jobType, Object connectorJobConf, Object frameworkJobConf,
      String transformation) {
    return "";
  }

  public String getOutputTarget(MJob.Type jobType, Object connectorJobConf, Object frameworkJobConf,
      String transformation) {
    return "";
  }

  protected String generateString(String... parts) {
    return StringUtils.join(parts, ":");
  }
}
