/*
 * Decimal column reporting DECIMAL; precision and scale are boxed Longs that stay null unless the
 * three-argument constructor sets them.
 */
package org.apache.sqoop.schema.type;

/**
 * A decimal column with precision and scale.
 */
public class Decimal extends Column {

  private Long precision;

  private Long scale;

  public Decimal() {
  }

  public Decimal(String name, Long precision, Long scale) {
    super(name);
    this.precision = precision;
    this.scale = scale;
  }

  @Override
  public ColumnType getType() {
    return ColumnType.DECIMAL;
  }
}
