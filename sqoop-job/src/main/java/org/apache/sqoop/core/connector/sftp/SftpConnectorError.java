/*
 * Lists the SFTP connector's errors. Each constant's code is its own name, and its message is
 * fixed when the constant is declared.
 */
package org.apache.sqoop.core.connector.sftp;

import org.apache.sqoop.common.ErrorCode;

/**
 * Errors of the SFTP connector.
 */
public enum SftpConnectorError implements ErrorCode {

  FIND_FILE_FAILED("Failed to find the files on the SFTP server"),

  CONNECT_FAILED("Failed to connect to the SFTP server");

  private final String message;

  private SftpConnectorError(String message) {
    this.message = message;
  }

  public String getCode() {
    // Renaming a constant changes the code that is reported.
    return name();
  }

  public String getMessage() {
    return message;
  }
}
