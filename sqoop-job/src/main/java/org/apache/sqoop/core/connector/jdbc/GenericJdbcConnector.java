/*
 * Registers the generic JDBC connector with the framework. Each getter returns the class the
 * framework instantiates for that role: import uses the partitioner and extractor, export uses the
 * loader. Only the describer is built here, as a new instance on each call.
 */
package org.apache.sqoop.core.connector.jdbc;

import org.apache.sqoop.connector.spi.SqoopConnector;
import org.apache.sqoop.core.connector.jdbc.configuration.ExportJobConfiguration;
import org.apache.sqoop.core.connector.jdbc.configuration.ImportJobConfiguration;
import org.apache.sqoop.core.connector.jdbc.configuration.LinkConfiguration;
import org.apache.sqoop.job.etl.Describer;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.Partitioner;
import org.apache.sqoop.model.MJob;

/**
 * The generic JDBC connector: a link to any database that a JDBC driver reaches.
 */
public class GenericJdbcConnector extends SqoopConnector {

  @Override
  public Class<?> getLinkConfigurationClass() {
    return LinkConfiguration.class;
  }

  @Override
  public Class<?> getJobConfigurationClass(MJob.Type jobType) {
    // Any type other than IMPORT, including a null type, gets the export configuration, since
    // equals on the constant returns false for null.
    return MJob.Type.IMPORT.equals(jobType) ? ImportJobConfiguration.class : ExportJobConfiguration.class;
  }

  @Override
  public Class<? extends Partitioner> getPartitioner() {
    return GenericJdbcImportPartitioner.class;
  }

  @Override
  public Class<? extends Extractor> getExtractor() {
    return GenericJdbcImportExtractor.class;
  }

  @Override
  public Class<? extends Loader> getLoader() {
    return GenericJdbcExportLoader.class;
  }

  @Override
  public Describer getDescriber() {
    return new GenericJdbcDescriber();
  }
}
