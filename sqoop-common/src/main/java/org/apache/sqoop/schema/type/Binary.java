/*
 * Byte-string column whose getType always returns BINARY; both constructors only delegate to
 * Column.
 */
package org.apache.sqoop.schema.type;

/**
 * A byte-string column.
 */
public class Binary extends Column {

  public Binary() {
  }

  public Binary(String name) {
    super(name);
  }

  @Override
  public ColumnType getType() {
    return ColumnType.BINARY;
  }
}
