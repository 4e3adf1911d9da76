/*
 * Value conversion error codes; getCode returns the constant's name, so a failure reads
 * INTERMEDIATE_DATA_FORMAT_0006:Can't parse the date or time text.
 */
package org.apache.sqoop.error.code;

import org.apache.sqoop.common.ErrorCode;

/**
 * Errors in converting transferred values.
 */
public enum IntermediateDataFormatError implements ErrorCode {

  INTERMEDIATE_DATA_FORMAT_0006("Can't parse the date or time text");

  private final String message;

  private IntermediateDataFormatError(String message) {
    this.message = message;
  }

  public String getCode() {
    return name();
  }

  public String getMessage() {
    return message;
  }
}
