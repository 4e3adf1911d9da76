/*
 * Error codes of the FTP connector, each reported under its constant's name.
 */
package org.apache.sqoop.core.connector.ftp;

import org.apache.sqoop.common.ErrorCode;

/**
 * Errors of the FTP connector.
 */
public enum FtpConnectorError implements ErrorCode {

  FIND_FILE_FAILED("Failed to find the files on the FTP server"),

  CONNECT_FAILED("Failed to connect to the FTP server");

  private final String message;

  private FtpConnectorError(String message) {
    this.message = message;
  }

  /**
   * The code is the constant's name, e.g. CONNECT_FAILED.
   */
  public String getCode() {
    return name();
  }

  public String getMessage() {
    return message;
  }
}
