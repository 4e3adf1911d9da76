/*
 * Date-and-time column reporting DATE_TIME; the boxed fraction and timezone flags may be null, are
 * only set by the three-argument constructor and have no getters.
 */
package org.apache.sqoop.schema.type;

/**
 * A date and time column.
 */
public class DateTime extends Column {

  private Boolean fraction;

  private Boolean timezone;

  public DateTime() {
  }

  public DateTime(String name, Boolean fraction, Boolean timezone) {
    super(name);
    this.fraction = fraction;
    this.timezone = timezone;
  }

  @Override
  public ColumnType getType() {
    return ColumnType.DATE_TIME;
  }
}
