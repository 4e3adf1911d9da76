package org.apache.sqoop;

import org.apache.sqoop.common.ErrorCode;

/**
 * Errors shared by several parts: data type conversion and missing parameters.
 */
public enum CommonError implements ErrorCode {

  CONVERT_DATA_TYPE("Failed to convert the data type"),

  CONVERT_NUMBER_FORMAT_ERROR("Failed to convert a number"),

  PARAMETER_EMPTY("A required parameter is empty");

  private final String message;

  private CommonError(String message) {
    this.message = message;
  }

  public String getCode() {
    return name();
  }

  public String getMessage() {
    return message;
  }
}
