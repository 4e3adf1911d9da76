package org.apache.sqoop.etl.io;

/**
 * The partition path of a Hive row, such as "p=a/q=b/" ("" when the table has no partition).
 */
public class PData {

  private String content;

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
