/*
 * Boolean column; getType always returns BIT, and the no-argument constructor leaves the name
 * null.
 */
package org.apache.sqoop.schema.type;

/**
 * A boolean column.
 */
public class Bit extends Column {

  public Bit() {
  }

  public Bit(String name) {
    super(name);
  }

  @Override
  public ColumnType getType() {
    return ColumnType.BIT;
  }
}
