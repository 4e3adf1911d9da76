/*
 * Error codes of the JDBC connector. getCode returns the constant's name, so renaming a constant
 * changes the code shown in a SqoopException message, e.g. GENERIC_JDBC_CONNECTOR_0026:The number
 * of bad rows is past the allowed maximum.
 */
package org.apache.sqoop.error.code;

import org.apache.sqoop.common.ErrorCode;

/**
 * Errors of the generic JDBC connector.
 */
public enum GenericJdbcConnectorError implements ErrorCode {

  GENERIC_JDBC_CONNECTOR_0000("Unable to load the JDBC driver class"),

  GENERIC_JDBC_CONNECTOR_0001("Invalid table definition"),

  GENERIC_JDBC_CONNECTOR_0026("The number of bad rows is past the allowed maximum");

  private final String message;

  private GenericJdbcConnectorError(String message) {
    this.message = message;
  }

  public String getCode() {
    return name();
  }

  public String getMessage() {
    return message;
  }
}
