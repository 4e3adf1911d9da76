/*
 * Floating-point column reporting FLOATING_POINT; byteSize is a boxed Long, so getByteSize returns
 * null when the no-argument constructor was used.
 */
package org.apache.sqoop.schema.type;

/**
 * A floating-point column of a given byte size.
 */
public class FloatingPoint extends Column {

  private Long byteSize;

  public FloatingPoint() {
  }

  public FloatingPoint(String name, Long byteSize) {
    super(name);
    this.byteSize = byteSize;
  }

  public Long getByteSize() {
    return byteSize;
  }

  @Override
  public ColumnType getType() {
    return ColumnType.FLOATING_POINT;
  }
}
