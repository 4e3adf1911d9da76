/*
 * Converts DATE values between text, java.util.Date and Phoenix PDate bytes, and turns decoded
 * dates into Hive values. parse is the shared path: a Date is rewrapped through fromMillis, a text
 * is parsed with the field's format or defaultFormat in the field's time zone, and blank text
 * gives null. TimeCodec reuses this path by passing its own Phoenix type and overriding
 * defaultFormat, fromMillis and toHive.
 */
package org.apache.sqoop.step.codec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.phoenix.schema.types.PDataType;
import org.apache.phoenix.schema.types.PDate;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.StepError;
import org.json.simple.JSONObject;

/**
 * DATE fields (java.sql.Date). A text is read with the field's date format, or yyyy-MM-dd, in the
 * field's time zone when it has one.
 */
public class DateCodec extends PhoenixTypeCodec {

  public DateCodec() {
    this(PDate.INSTANCE);
  }

  protected DateCodec(PDataType<?> phoenixType) {
    super(phoenixType);
  }

  protected String defaultFormat() {
    return "yyyy-MM-dd";
  }

  protected Date fromMillis(long millis) {
    return new java.sql.Date(millis);
  }

  private SimpleDateFormat getFormat(String format, String timezone) {
    // A blank format falls back to defaultFormat, and a null timezone leaves the JVM default zone.
    SimpleDateFormat dateFmt = new SimpleDateFormat(StringUtils.isBlank(format) ? defaultFormat() : format);
    if (timezone != null) {
      dateFmt.setTimeZone(TimeZone.getTimeZone(timezone));
    }
    return dateFmt;
  }

  private Date parse(String format, String timezone, Object value) {
    if (value instanceof Date) {
      // Only the milliseconds are kept, so any java.util.Date becomes a java.sql.Date, or the
      // subclass's type.
      return fromMillis(((Date) value).getTime());
    }
    String text = textOrNull(value);
    if (text == null) {
      return null;
    }
    try {
      // A new formatter is built on each call; parse reads from the start of the text and ignores
      // trailing characters.
      return fromMillis(getFormat(format, timezone).parse(text).getTime());
    } catch (ParseException e) {
      throw new SqoopException(StepError.PARSE_DATE_TIME_FAILED, text, e);
    }
  }

  @Override
  public Object convertToObject(SqoopField field, Object value) {
    return parse(field.getDateFormat(), field.getTimezone(), value);
  }

  @Override
  public String convertToString(SqoopField field, Object obj) {
    Date date = parse(field.getDateFormat(), field.getTimezone(), obj);
    // The value is parsed and then formatted with the same format and zone, so text input comes
    // out normalized to that format.
    return date == null ? null : getFormat(field.getDateFormat(), field.getTimezone()).format(date);
  }

  @Override
  public Object decodePhoenixFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    Object date = super.decodePhoenixFieldForHiveOrc(value, fieldType, dataTypeParamJson);
    // Formatting in defaultFormat and the JVM zone gives the text that toHive parses.
    return date == null ? null : toHive(getFormat(null, null).format(date));
  }

  @Override
  public Object decodePhoenixFieldForHiveCsv(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    // This uses the superclass ORC decoding, so the CSV text is the formatted date, and null
    // becomes an empty string.
    Object date = super.decodePhoenixFieldForHiveOrc(value, fieldType, dataTypeParamJson);
    return date == null ? "" : getFormat(null, null).format(date);
  }

  /**
   * The text is read with the format under the type's code in the parameters.
   */
  @Override
  public Object decodeStringFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    Object format = dataTypeParamJson == null ? null : dataTypeParamJson.get(fieldType);
    Date date = parse(format == null ? null : format.toString(), null, value);
    return date == null ? null : toHive(getFormat(null, null).format(date));
  }

  /**
   * The Hive ORC value of a date in the default format.
   */
  protected Object toHive(String text) {
    return org.apache.hadoop.hive.common.type.Date.valueOf(text);
  }
}
