package org.apache.sqoop.core.connector.jdbc.configuration;

/**
 * The link form of the generic JDBC connector.
 */
public class LinkConfig {

  public String jdbcDriver;

  public String connectionString;

  public String username;

  public String password;
}
