package org.apache.sqoop.schema;

import java.util.ArrayList;
import java.util.List;

import org.apache.sqoop.schema.type.Column;

/**
 * The columns of one side of a transfer. Its type names the kind of store (csv, jdbc, hive, hbase
 * or binary) and the peer is the schema of the other side.
 */
public class Schema {

  private final String name;

  private String type;

  private String fieldSeparator;

  private Schema peerSchema;

  private final List<Column> columns = new ArrayList<Column>();

  public Schema(String name) {
    this.name = name;
  }

  public Schema(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getFieldSeparator() {
    return fieldSeparator;
  }

  public void setFieldSeparator(String fieldSeparator) {
    this.fieldSeparator = fieldSeparator;
  }

  public Schema getPeerSchema() {
    return peerSchema;
  }

  public void setPeerSchema(Schema peerSchema) {
    this.peerSchema = peerSchema;
  }

  public Schema addColumn(Column column) {
    columns.add(column);
    return this;
  }

  public List<Column> getColumnsList() {
    return columns;
  }

  public List<Column> getColumns() {
    return columns;
  }

  public Column[] getColumnsArray() {
    return columns.toArray(new Column[columns.size()]);
  }

  @Override
  public String toString() {
    return "Schema[name=" + name + ",type=" + type + ",columns=" + columns + "]";
  }
}
