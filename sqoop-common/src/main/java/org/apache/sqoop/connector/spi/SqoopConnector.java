package org.apache.sqoop.connector.spi;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.job.etl.Describer;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.Partitioner;
import org.apache.sqoop.model.MJob;

/**
 * A connector: the code that reaches one kind of store. Registered by name in connectors.properties.
 * For jobs it gives the class of its job configuration, the partitioner and extractor that read
 * its store (IMPORT), the loader that writes it (EXPORT) and the describer of a job; null where it
 * has none.
 */
public abstract class SqoopConnector {

  /** The class that a link's forms fill (see ConfigUtils.fromConfigs). */
  public abstract Class<?> getLinkConfigurationClass();

  /** The class that a job's connector forms fill. */
  public Class<?> getJobConfigurationClass(MJob.Type jobType) {
    return null;
  }

  public Class<? extends Partitioner> getPartitioner() {
    return null;
  }

  public Class<? extends Extractor> getExtractor() {
    return null;
  }

  public Class<? extends Loader> getLoader() {
    return null;
  }

  public Describer getDescriber() {
    return null;
  }

  /** Puts what the connector's job classes read of its own job forms into the job's configuration. */
  public void configureJob(MJob.Type jobType, Object connectorJobConf, Configuration conf) {
  }
}
