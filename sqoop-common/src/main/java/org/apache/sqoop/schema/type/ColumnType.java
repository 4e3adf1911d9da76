package org.apache.sqoop.schema.type;

/**
 * The kinds of column value.
 */
public enum ColumnType {
  TEXT, BIT, BINARY, DECIMAL, DATE, TIME, DATE_TIME, FIXED_POINT, FLOATING_POINT, UNSUPPORTED
}
