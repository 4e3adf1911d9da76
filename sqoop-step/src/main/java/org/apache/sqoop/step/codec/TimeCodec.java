package org.apache.sqoop.step.codec;

import java.util.Date;

import org.apache.phoenix.schema.types.PTime;

/**
 * TIME fields (java.sql.Time), read and written as HH:mm:ss unless the field has a format. Hive has
 * no time type, so Hive gets the text.
 */
public class TimeCodec extends DateCodec {

  public TimeCodec() {
    super(PTime.INSTANCE);
  }

  @Override
  protected String defaultFormat() {
    return "HH:mm:ss";
  }

  @Override
  protected Date fromMillis(long millis) {
    return new java.sql.Time(millis);
  }

  @Override
  protected Object toHive(String text) {
    return text;
  }
}
