package org.apache.sqoop.core.connector.ftp;

import org.apache.sqoop.core.connector.file.FileServerConnector;
import org.apache.sqoop.core.connector.ftp.configuration.ConnectionConfiguration;
import org.apache.sqoop.core.connector.ftp.configuration.ExportJobConfiguration;

/**
 * The FTP connector: a link to FTP (or FTPS) servers.
 */
public class FtpConnector extends FileServerConnector {

  public FtpConnector() {
    super("FTP", ConnectionConfiguration.class, ExportJobConfiguration.class);
  }
}
