package org.apache.sqoop.etl.io;

/**
 * What an extractor writes its records to. Array records are the common form; the other kinds are
 * taken only by the writers that need them and dropped by the rest.
 */
public abstract class DataWriter {

  public abstract void writeArrayRecord(Object[] array);

  public void writeCsvRecord(String csv) {
  }

  public void writeRecord(Object obj) {
  }

  public void writeStringRecord(String text) {
  }

  public void setFieldDelimiter(String fieldDelimiter) {
  }

  public void writeHBaseRecord(HBaseRecord hbaseRecord) {
  }

  public void writeHiveRecord(HiveRecord hiveRecord) {
  }

  public void writeContent(Object content, int type) {
  }
}
