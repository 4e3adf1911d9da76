package org.apache.sqoop.etl.io;

/**
 * The column values of a Hive row: an Object[] of encoded byte[] values.
 */
public class HiveData {

  private Object content;

  public Object getContent() {
    return content;
  }

  public void setContent(Object content) {
    this.content = content;
  }
}
