package org.apache.sqoop.schema.type;

/**
 * A column of a SQL type that has no schema type.
 */
public class Unsupported extends Column {

  private Long jdbcType;

  public Unsupported(Long jdbcType) {
    this.jdbcType = jdbcType;
  }

  public Unsupported(String name, Long jdbcType) {
    super(name);
    this.jdbcType = jdbcType;
  }

  @Override
  public ColumnType getType() {
    return ColumnType.UNSUPPORTED;
  }
}
