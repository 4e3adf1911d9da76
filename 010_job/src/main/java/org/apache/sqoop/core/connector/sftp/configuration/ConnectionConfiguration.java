package org.apache.sqoop.core.connector.sftp.configuration;

/**
 * The link configuration of the SFTP connector.
 */
public class ConnectionConfiguration {

  public ConnectionForm connection = new ConnectionForm();
}
