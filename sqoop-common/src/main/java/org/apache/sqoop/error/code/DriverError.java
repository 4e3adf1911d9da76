/*
 * Request handling error codes; the code is the constant's name, so a SqoopException reads
 * DRIVER_0013:The link metadata operation failed.
 */
package org.apache.sqoop.error.code;

import org.apache.sqoop.common.ErrorCode;

/**
 * Errors of the server's request handling.
 */
public enum DriverError implements ErrorCode {

  DRIVER_0013("The link metadata operation failed");

  private final String message;

  private DriverError(String message) {
    this.message = message;
  }

  public String getCode() {
    return name();
  }

  public String getMessage() {
    return message;
  }
}
