package org.apache.sqoop.etl.io;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One row read from an HBase table: the table name, the rowkey and its cells in read order.
 */
public class HBaseExportRecord {

  private final String tableName;
  private final byte[] rowKey;
  private final List<HBaseColumnBean> columns = new ArrayList<HBaseColumnBean>();

  public HBaseExportRecord(String tableName, byte[] rowKey) {
    this.tableName = tableName;
    this.rowKey = rowKey;
  }

  /**
   * Family and qualifier are read as UTF-8 text.
   */
  public void addColumn(byte[] family, byte[] qualifier, byte[] value) {
    columns.add(new HBaseColumnBean(new String(family, StandardCharsets.UTF_8),
        new String(qualifier, StandardCharsets.UTF_8), value));
  }

  public String getTableName() {
    return tableName;
  }

  public byte[] getRowKey() {
    return rowKey;
  }

  public int getColumnNum() {
    return columns.size();
  }

  public HBaseColumnBean getColumn(int index) {
    return columns.get(index);
  }

  @Override
  public String toString() {
    return tableName + ", " + new String(rowKey, StandardCharsets.UTF_8) + ", " + columns;
  }
}
