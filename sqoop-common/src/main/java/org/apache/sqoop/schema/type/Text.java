/*
 * Text column whose getType always returns TEXT; both constructors only pass the name to Column.
 */
package org.apache.sqoop.schema.type;

/**
 * A text column.
 */
public class Text extends Column {

  public Text() {
  }

  public Text(String name) {
    super(name);
  }

  @Override
  public ColumnType getType() {
    return ColumnType.TEXT;
  }
}
