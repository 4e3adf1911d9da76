/*
 * Integer column reporting FIXED_POINT; byteSize and signed are boxed and stay null after the
 * no-argument constructor, so getByteSize can return null, and signed has no getter.
 */
package org.apache.sqoop.schema.type;

/**
 * An integer column of a given byte size.
 */
public class FixedPoint extends Column {

  private Long byteSize;

  private Boolean signed;

  public FixedPoint() {
  }

  public FixedPoint(String name, Long byteSize, Boolean signed) {
    super(name);
    this.byteSize = byteSize;
    this.signed = signed;
  }

  public Long getByteSize() {
    return byteSize;
  }

  @Override
  public ColumnType getType() {
    return ColumnType.FIXED_POINT;
  }
}
