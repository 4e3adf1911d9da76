/*
 * Time-of-day column reporting TIME; the boxed fraction flag is only stored and stays null unless
 * the two-argument constructor sets it.
 */
package org.apache.sqoop.schema.type;

/**
 * A time-of-day column.
 */
public class Time extends Column {

  private Boolean fraction;

  public Time() {
  }

  public Time(String name, Boolean fraction) {
    super(name);
    this.fraction = fraction;
  }

  @Override
  public ColumnType getType() {
    return ColumnType.TIME;
  }
}
