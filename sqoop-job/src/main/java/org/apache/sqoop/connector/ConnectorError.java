/*
 * Error codes of the database connectors, each pairing its constant name, which getCode returns,
 * with a fixed message. JDBC_CONNECTOR_0001 and JDBC_CONNECTOR_0002 carry the same message, so
 * only the code tells them apart.
 */
package org.apache.sqoop.connector;

import org.apache.sqoop.common.ErrorCode;

/**
 * Errors of the connectors that reach a database.
 */
public enum ConnectorError implements ErrorCode {

  TABLE_NAME_IS_NULL("The table name is empty"),

  DATABASE_NAME_IS_NULL("The database name is empty"),

  GET_COLUMN_FAILURE("Failed to get the columns"),

  COLUMN_NOT_FOUND("The column is not found"),

  JDBC_CONNECTOR_0000("Unable to get a connection"),

  JDBC_CONNECTOR_0001("Unable to execute the SQL statement"),

  JDBC_CONNECTOR_0002("Unable to execute the SQL statement"),

  JDBC_CONNECTOR_0003("Unable to access the meta data"),

  JDBC_CONNECTOR_0016("Unable to close the connection");

  private final String message;

  private ConnectorError(String message) {
    this.message = message;
  }

  public String getCode() {
    return name();
  }

  public String getMessage() {
    return message;
  }
}
