/*
 * Base of the column types: it keeps a name and a partition flag that starts false, while each
 * subclass fixes getType, which toString prints as TYPE(name), for example TEXT(dt).
 */
package org.apache.sqoop.schema.type;

/**
 * One column of a schema.
 */
public abstract class Column {

  private String name;

  private boolean partitionColumn;

  public Column() {
  }

  public Column(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract ColumnType getType();

  public boolean isPartitionColumn() {
    return partitionColumn;
  }

  public void setPartitionColumn(boolean partitionColumn) {
    this.partitionColumn = partitionColumn;
  }

  @Override
  public String toString() {
    return getType() + "(" + name + ")";
  }
}
