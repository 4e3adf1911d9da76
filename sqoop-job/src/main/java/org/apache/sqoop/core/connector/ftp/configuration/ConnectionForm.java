package org.apache.sqoop.core.connector.ftp.configuration;

/**
 * The FTP servers of a link; each value is a ';'-list with one entry per server. ftpMode is
 * ACTIVE or PASSIVE (default), ftpProtocol FTP (default) or FTPS.
 */
public class ConnectionForm {

  public String ftpServerIp;

  public String ftpServerPort;

  public String ftpUser;

  public String ftpPassword;

  public String ftpMode;

  public String ftpProtocol;

  public String fileNameEncodingType;
}
