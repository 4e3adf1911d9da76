/*
 * Registers the SFTP connector under the name "SFTP" with its link and export job configuration
 * classes, leaving all file handling to FileServerConnector.
 */
package org.apache.sqoop.core.connector.sftp;

import org.apache.sqoop.core.connector.file.FileServerConnector;
import org.apache.sqoop.core.connector.sftp.configuration.ConnectionConfiguration;
import org.apache.sqoop.core.connector.sftp.configuration.ExportJobConfiguration;

/**
 * The SFTP connector: a link to SFTP servers.
 */
public class SftpConnector extends FileServerConnector {

  public SftpConnector() {
    super("SFTP", ConnectionConfiguration.class, ExportJobConfiguration.class);
  }
}
