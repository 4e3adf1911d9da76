/*
 * Encodes and decodes variable-length binary fields for Phoenix row keys and for Hive output, and
 * turns other values into bytes or text for the step.
 */
package org.apache.sqoop.step.codec;

import java.util.Base64;

import org.apache.phoenix.schema.SortOrder;
import org.apache.phoenix.schema.types.PVarbinary;
import org.apache.sqoop.CommonError;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.UpdateOperator;
import org.json.simple.JSONObject;

/**
 * Byte arrays are passed through. Only the Phoenix encoding, the descending sort order and the
 * Hive CSV cell (Base64) change them.
 */
public class VarBinaryCodec extends DataCodecBase {

  @Override
  public byte[] encodePhoenixField(SqoopField field, Object value, boolean rowkeySortDesc) {
    // Turning the incoming value into bytes is left to objectTobyteArray from DataCodecBase; the
    // flag picks the ascending or descending Phoenix layout, and decodePhoenixField must be given
    // the same flag.
    byte[] byteValue = objectTobyteArray(value);
    if(!rowkeySortDesc) {
      return PVarbinary.INSTANCE.toBytes(byteValue);
    }
    return PVarbinary.INSTANCE.toBytes(byteValue, SortOrder.DESC);
  }

  @Override
  public Object decodePhoenixField(SqoopField field, byte[] value, boolean rowkeySortDesc) {
    if(!rowkeySortDesc) {
      return PVarbinary.INSTANCE.toObject(value);
    }
    return PVarbinary.INSTANCE.toObject(value, SortOrder.DESC);
  }

  @Override
  public String convertToString(SqoopField field, Object obj) {
    if (obj instanceof byte[]) {
      // The bytes are decoded with the platform default charset, so content that is not valid text
      // in that charset yields replacement characters.
      return new String((byte[])obj);
    } else {
      return objectToString(obj);
    }
  }

  @Override
  public Object convertToObject(SqoopField field, Object value) {
    if (value instanceof byte[]) {
      return value;
    } else {
      // Other values become the bytes of their toString text in the platform default charset; for
      // example, Integer 42 gives the two bytes of "42".
      return value.toString().getBytes();
    }
  }

  @Override
  public Object decodePhoenixFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    // ORC receives the raw byte array decoded from Phoenix, with no Base64 step.
    return PVarbinary.INSTANCE.toObject(value);
  }

  @Override
  public Object decodePhoenixFieldForHiveCsv(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    Object obj = PVarbinary.INSTANCE.toObject(value);
    if (obj == null) {
      return "";
    } else {
      // Base64, the text form in which Hive's text files hold a binary column.
      return Base64.getEncoder().encodeToString((byte[]) obj);
    }
  }

  @Override
  public Object decodeStringFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    // The bytes are handed to ORC unchanged.
    return value;
  }

  @Override
  public Object updateFieldValue(SqoopField field, Object obj, UpdateOperator updateOperator, Object updateValue) {
    // Binary values cannot be updated by any operator.
    throw new SqoopException(CommonError.CONVERT_DATA_TYPE, "The type is not supported");
  }

}
