package org.apache.sqoop.etl.io;

/**
 * One HBase cell: family, column (qualifier) and value. Two beans are equal when family and
 * column are, whatever their values, so a bean that carries a value finds the configured one in a
 * map. A rowkey bean may have a null family.
 */
public class HBaseColumnBean {

  private final String family;
  private final String column;
  private byte[] value;

  public HBaseColumnBean(String family, String column, byte[] value) {
    this.family = family;
    this.column = column;
    this.value = value;
  }

  public byte[] getValue() {
    return value;
  }

  public void setValue(byte[] value) {
    this.value = value;
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + (family == null ? 0 : family.hashCode());
    result = 31 * result + (column == null ? 0 : column.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof HBaseColumnBean)) {
      return false;
    }
    HBaseColumnBean other = (HBaseColumnBean) obj;
    return (family == null ? other.family == null : family.equals(other.family))
        && (column == null ? other.column == null : column.equals(other.column));
  }

  @Override
  public String toString() {
    return "[" + family + ":" + column + "]";
  }
}
