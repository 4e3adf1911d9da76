package org.apache.sqoop.core.connector.jdbc;

import org.apache.sqoop.connector.spi.SqoopConnector;
import org.apache.sqoop.core.connector.jdbc.configuration.LinkConfiguration;

/**
 * The generic JDBC connector: a link to any database that a JDBC driver reaches.
 */
public class GenericJdbcConnector extends SqoopConnector {

  @Override
  public Class<?> getLinkConfigurationClass() {
    return LinkConfiguration.class;
  }
}
