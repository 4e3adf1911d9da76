package org.apache.sqoop.etl.io;

import java.util.List;

/**
 * One row for one HBase output table: the rowkey, the index of the table in the step's table
 * list, the column values in the step's column order, and per column whether it is left out
 * (true) because its value is null.
 */
public class HBaseRecord {

  private byte[] rowKey;
  private int tableIndex;
  private List<byte[]> columnsValue;
  private List<Boolean> columnNullMark;

  public byte[] getRowKey() {
    return rowKey;
  }

  public void setRowKey(byte[] rowKey) {
    this.rowKey = rowKey;
  }

  public int getTableIndex() {
    return tableIndex;
  }

  public void setTableIndex(int tableIndex) {
    this.tableIndex = tableIndex;
  }

  public List<byte[]> getColumnsValue() {
    return columnsValue;
  }

  public void setColumnsValue(List<byte[]> columnsValue) {
    this.columnsValue = columnsValue;
  }

  public List<Boolean> getColumnNullMark() {
    return columnNullMark;
  }

  public void setColumnNullMark(List<Boolean> columnNullMark) {
    this.columnNullMark = columnNullMark;
  }
}
