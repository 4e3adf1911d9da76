/*
 * Describes one slice of a Hive export: the database, table, partition filter and column list to
 * read, and a range of HCatalog splits given by offset and length. It is serialized by write and
 * rebuilt by readFields, which must keep the same field order. The end flag marks the last slice,
 * whose reader runs to the actual split count instead of offset plus length.
 */
package org.apache.sqoop.job.etl.hcat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.sqoop.job.etl.Partition;

public class HCatExportPartition extends Partition {
  private String hiveInstance;
  private String databaseName;
  private String tableName;
  private String filter;
  private String fieldNames;

  private int offset;
  private int len;
  private boolean end;

  public HCatExportPartition(){}

  public HCatExportPartition(String databaseName,String tableName,String filter){
    this.databaseName = databaseName;
    this.tableName = tableName;
    this.filter = filter;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  /**
   * Reads the fields in exactly the order write emits them: five strings, then two ints, then one
   * boolean.
   */
  @Override
  public void readFields(DataInput in) throws IOException {
    hiveInstance = in.readUTF();
    databaseName = in.readUTF();
    tableName = in.readUTF();
    filter = in.readUTF();
    fieldNames = in.readUTF();
    offset = in.readInt();
    len = in.readInt();
    end = in.readBoolean();
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(hiveInstance);
    out.writeUTF(databaseName);
    out.writeUTF(tableName);
    out.writeUTF(filter);
    // An unset column list is sent as an empty string, and the extractor treats an empty string as
    // all columns. The field on this object is also replaced with the empty string.
    if(fieldNames==null){
      fieldNames = "";
    }
    out.writeUTF(fieldNames);
    out.writeInt(offset);
    out.writeInt(len);
    out.writeBoolean(end);
  }

  /**
   * The column list is left out of this text form.
   */
  @Override
  public String toString() {
    return
        "[hiveInstance=" + hiveInstance +
        ",databaseName=" + databaseName +
        ",tableName=" + tableName +
        ",filter="+filter+
        ",offset="+offset+
        ",len="+len+
        ",end="+end+"]";
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getLen() {
    return len;
  }

  public void setLen(int len) {
    this.len = len;
  }

  public boolean isEnd() {
    return end;
  }

  public void setEnd(boolean end) {
    this.end = end;
  }

  public String getFieldNames() {
    return fieldNames;
  }

  public void setFieldNames(String fieldNames) {
    this.fieldNames = fieldNames;
  }

  public String getHiveInstance() {
    return hiveInstance;
  }

  public void setHiveInstance(String hiveInstance) {
    this.hiveInstance = hiveInstance;
  }
}
