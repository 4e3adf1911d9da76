package org.apache.sqoop.step.codec;

import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.UpdateOperator;
import org.json.simple.JSONObject;

/**
 * Converts, encodes and decodes the values of one field type. SqoopField picks the codec by the
 * field's type: convertToObject/convertToString for rows, the Phoenix byte encoding for HBase
 * tables and Hive rows, and the Hive decodings that the Hive writers use (dataTypeParamJson holds
 * the type's parameter under its code, e.g. {"VARCHAR": 20}).
 */
public abstract class DataCodecBase {

  public abstract byte[] encodePhoenixField(SqoopField field, Object value, boolean rowkeySortDesc);

  public abstract Object decodePhoenixField(SqoopField field, byte[] value, boolean rowkeySortDesc);

  public abstract String convertToString(SqoopField field, Object obj);

  public abstract Object convertToObject(SqoopField field, Object value);

  public abstract Object decodePhoenixFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson);

  public abstract Object decodePhoenixFieldForHiveCsv(byte[] value, String fieldType, JSONObject dataTypeParamJson);

  public abstract Object decodeStringFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson);

  public abstract Object updateFieldValue(SqoopField field, Object obj, UpdateOperator updateOperator,
      Object updateValue);

  /**
   * Bytes are read as text in the default charset; anything else gives its toString().
   */
  protected static String objectToString(Object value) {
    if (value instanceof byte[]) {
      return new String((byte[]) value);
    }
    return value.toString();
  }

  /**
   * Bytes are kept; anything else gives the bytes of its toString().
   */
  protected static byte[] objectTobyteArray(Object value) {
    if (value instanceof byte[]) {
      return (byte[]) value;
    }
    return value.toString().getBytes();
  }
}
