package org.apache.sqoop.core.connector.jdbc.configuration;

/**
 * The generic JDBC connector's side of an EXPORT job.
 */
public class ExportJobConfiguration {

  public TableForm table = new TableForm();
}
