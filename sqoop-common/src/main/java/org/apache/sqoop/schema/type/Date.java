/*
 * Date column; getType always returns DATE, and the no-argument constructor leaves the name null.
 */
package org.apache.sqoop.schema.type;

/**
 * A date column.
 */
public class Date extends Column {

  public Date() {
  }

  public Date(String name) {
    super(name);
  }

  @Override
  public ColumnType getType() {
    return ColumnType.DATE;
  }
}
