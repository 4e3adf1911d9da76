/*
 * Error codes for EL expressions, each reporting its constant name as the code along with a fixed
 * message.
 */
package org.apache.sqoop.el;

import org.apache.sqoop.common.ErrorCode;

/**
 * Errors of EL expressions and their functions.
 */
public enum ELError implements ErrorCode {

  INVALID_FIELTD_TYPE("The field type is not allowed here"),

  EXECUTE_FUNCTION_FAILED("Failed to execute the function");

  private final String message;

  private ELError(String message) {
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
