package org.apache.sqoop.core.connector.ftp.configuration;

/**
 * The link configuration of the FTP connector.
 */
public class ConnectionConfiguration {

  public ConnectionForm connection = new ConnectionForm();
}
