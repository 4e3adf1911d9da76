package org.apache.sqoop.core.connector.sftp.configuration;

/**
 * The SFTP servers of a link; each value is a ';'-list with one entry per server.
 */
public class ConnectionForm {

  public String sftpServerIp;

  public String sftpServerPort;

  public String sftpUser;

  public String sftpPassword;
}
