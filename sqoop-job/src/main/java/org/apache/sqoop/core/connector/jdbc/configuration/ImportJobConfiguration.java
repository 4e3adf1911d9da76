package org.apache.sqoop.core.connector.jdbc.configuration;

/**
 * The generic JDBC connector's side of an IMPORT job.
 */
public class ImportJobConfiguration {

  public TableForm table = new TableForm();
}
