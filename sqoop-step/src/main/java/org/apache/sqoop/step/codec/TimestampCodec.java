/*
 * Converts timestamp field values between source objects, Phoenix row-key bytes and Hive ORC or
 * CSV cells. Values are first normalised to java.sql.Timestamp. convertToObject accepts a
 * Timestamp, a Date, or text parsed with the field's date format or the JDBC form.
 * convertToObjectForPhoenix instead parses text with the field's format or the default pattern, in
 * the field's time zone, before PTimestamp encodes it. Decoding reverses the PTimestamp encoding,
 * and the Hive paths then render the value as Hive's own Timestamp or as text. Updates are
 * rejected for every operator.
 */
package org.apache.sqoop.step.codec;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.phoenix.schema.SortOrder;
import org.apache.phoenix.schema.types.PTimestamp;
import org.apache.sqoop.CommonError;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.UpdateOperator;
import org.json.simple.JSONObject;

public class TimestampCodec extends DataCodecBase {

  /**
   * Millisecond-precision pattern used when neither the field nor the type parameters supply a
   * format, and used to render timestamps for Hive ORC.
   */
  private static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

  @Override
  public byte[] encodePhoenixField(SqoopField field, Object value, boolean rowkeySortDesc) {
    java.sql.Timestamp sqlTime = (java.sql.Timestamp)convertToObjectForPhoenix(field, value);
    // The descending form lets a Phoenix row key sorted DESC put later timestamps first;
    // decodePhoenixField must be called with the same flag to read the bytes back.
    if(!rowkeySortDesc) {
      return PTimestamp.INSTANCE.toBytes(sqlTime);
    }
    return PTimestamp.INSTANCE.toBytes(sqlTime, SortOrder.DESC);
  }

  @Override
  public Object decodePhoenixField(SqoopField field, byte[] value, boolean rowkeySortDesc) {
    java.sql.Timestamp sqlTime = null;
    if(!rowkeySortDesc) {
      sqlTime = (java.sql.Timestamp)PTimestamp.INSTANCE.toObject(value);
    } else {
      sqlTime = (java.sql.Timestamp)PTimestamp.INSTANCE.toObject(value, SortOrder.DESC);
    }
    return sqlTime;
  }

  @Override
  public String convertToString(SqoopField field, Object obj) {
    return convertToObject(field, obj).toString();
  }

  @Override
  public Object convertToObject(SqoopField field, Object value) {
    if (value instanceof Timestamp) {
      return value;
    } else if (value instanceof Date) {
      Date dateVal = (Date) value;
      return new Timestamp(dateVal.getTime());
    } else if (field.getDateFormat() == null) {
      return Timestamp.valueOf(objectToString(value));
    } else {
      // Parsing here uses the JVM default time zone; the field's time zone is applied only in
      // convertToObjectForPhoenix.
      SimpleDateFormat dateFmt = new SimpleDateFormat(field.getDateFormat());
      try {
        return new Timestamp(dateFmt.parse(objectToString(value)).getTime());
      } catch (ParseException e) {
        throw new SqoopException(StepError.PARSE_DATE_TIME_FAILED, e);
      }
    }
  }

  /**
   * Unlike convertToObject, a plain Date is not taken as is: every value that is not a Timestamp
   * goes through objectToString and is parsed, so its text must match the field's format or the
   * default pattern.
   */
  public Object convertToObjectForPhoenix(SqoopField field, Object value) {
    if (value instanceof Timestamp) {
      return value;
    }
    //default Format
    Date date = null;
    try {
      SimpleDateFormat dateFmt = null;
      if(field.getDateFormat() != null) {
        dateFmt = new SimpleDateFormat(field.getDateFormat());
      } else {
        dateFmt = new SimpleDateFormat(DEFAULT_DATETIME_FORMAT);
      }
      // The zone sets how the wall-clock text is read; for example, the same text read in a zone
      // one hour ahead of UTC gives an instant one hour earlier than when it is read in UTC.
      if (field.getTimezone() != null) {
        dateFmt.setTimeZone(TimeZone.getTimeZone(field.getTimezone()));
      }
      date = dateFmt.parse(objectToString(value));
    } catch (Exception e) {
      throw new SqoopException(StepError.PARSE_DATE_TIME_FAILED, e);
    }
    return new Timestamp(date.getTime());
  }

  @Override
  public Object decodePhoenixFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    java.sql.Timestamp timestamp = (java.sql.Timestamp)PTimestamp.INSTANCE.toObject(value);
    if (timestamp == null) {
      return null;
    }
    // Formatting through the default pattern keeps only millisecond precision and uses the JVM
    // default time zone, and Hive's Timestamp.valueOf then reads that text back as a local
    // date-time.
    SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATETIME_FORMAT);
    String formatted = sdf.format(timestamp);
    return org.apache.hadoop.hive.common.type.Timestamp.valueOf(formatted);
  }

  @Override
  public Object decodePhoenixFieldForHiveCsv(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    // A null from PTimestamp becomes an empty CSV cell; otherwise Timestamp.toString gives the
    // JDBC form with fractional seconds.
    Object obj = PTimestamp.INSTANCE.toObject(value);
    if (obj == null) {
      return "";
    } else {
      return obj.toString();
    }
  }

  @Override
  public Object decodeStringFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    Date date = null;
    try {
      SimpleDateFormat dateFmt = null;
      // The pattern is looked up in the type parameters under the timestamp type code rather than
      // under fieldType; if it is absent the default pattern applies, and parse errors become
      // PARSE_DATE_TIME_FAILED.
      String dateFormatName = SqoopField.FieldType.FT_TIMESTAMP.getCode();
      String dateFormat = (String)(dataTypeParamJson.get(dateFormatName));
      if (dataTypeParamJson.get(dateFormatName) != null) {
        dateFmt = new SimpleDateFormat(dateFormat);
      } else {
        dateFmt = new SimpleDateFormat(DEFAULT_DATETIME_FORMAT);
      }
      date = dateFmt.parse(objectToString(value));
    } catch (Exception e) {
      throw new SqoopException(StepError.PARSE_DATE_TIME_FAILED, e);
    }
    return new Timestamp(date.getTime());
  }

  @Override
  public Object updateFieldValue(SqoopField field, Object obj, UpdateOperator updateOperator, Object updateValue) {
    // Timestamps cannot be added to, subtracted from or replaced through this path; every operator
    // fails.
    throw new SqoopException(CommonError.CONVERT_DATA_TYPE, "The type is not supported");
  }

}
