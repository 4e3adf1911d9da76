/*
 * Core error codes, reported as name and message, e.g. CORE_0001:Invalid configuration, which
 * config loading and connector lookup throw.
 */
package org.apache.sqoop.error.code;

import org.apache.sqoop.common.ErrorCode;

/**
 * Errors in the server core.
 */
public enum CoreError implements ErrorCode {

  CORE_0001("Invalid configuration");

  private final String message;

  private CoreError(String message) {
    this.message = message;
  }

  public String getCode() {
    return name();
  }

  public String getMessage() {
    return message;
  }
}
