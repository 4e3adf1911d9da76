/*
 * Handles variable-length character fields. Values become strings cut to the field's byte length
 * and are written and read as Phoenix PVarchar bytes. They are then turned into Hive varchar or
 * CSV text, using a length taken from the type parameters. A length of -1 means no limit
 * throughout, and the negative-length checks fall back to the whole byte array. Updates support
 * concatenation and replacement only.
 */
package org.apache.sqoop.step.codec;

import org.apache.commons.lang.ObjectUtils;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.phoenix.schema.SortOrder;
import org.apache.phoenix.schema.types.PVarchar;
import org.apache.sqoop.CommonError;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.UpdateOperator;
import org.json.simple.JSONObject;

public class VcharCodec extends DataCodecBase {

  @Override
  public byte[] encodePhoenixField(SqoopField field, Object value, boolean rowkeySortDesc) {
    // convertToObject truncates before encoding, so the stored key is never longer than the field
    // length in bytes.
    String newValue = (String)convertToObject(field, value);
    if(!rowkeySortDesc) {
      return PVarchar.INSTANCE.toBytes(newValue);
    }
    return PVarchar.INSTANCE.toBytes(newValue, SortOrder.DESC);
  }

  @Override
  public Object decodePhoenixField(SqoopField field, byte[] value, boolean rowkeySortDesc) {
    // The read length is the smaller of the field length and the byte count. Length 5 over 8 bytes
    // reads 5; with length -1 the minimum is negative, and the check below widens it to all 8.
    int tarLen = Math.min(field.getLength().intValue(), value.length);
    if (tarLen < 0) {
      tarLen = value.length;
    }
    if(!rowkeySortDesc) {
      return PVarchar.INSTANCE.toObject(value, 0, tarLen);
    }
    return PVarchar.INSTANCE.toObject(value, 0, tarLen, PVarchar.INSTANCE, SortOrder.DESC);
  }

  @Override
  public String convertToString(SqoopField field, Object obj) {
    String val;
    if (obj instanceof String) {
      val = (String)obj;
    } else {
      val = objectToString(obj);
    }
    // The limit counts bytes in the platform default charset, not characters; for example, length
    // 3 turns "abcdef" into "abc".
    byte[] byteVal = val.getBytes();
    int length = byteVal.length;
    int newLength = field.getLength().intValue();
    if (newLength != -1 && newLength < length) {
      return new String(byteVal, 0, newLength);
    } else {
      return val;
    }
  }

  @Override
  public Object convertToObject(SqoopField field, Object value) {
    // Applies the same truncation rule as convertToString to the objectToString form of any input.
    String newValue = objectToString(value);
    byte[] byteVal = newValue.getBytes();
    int length = byteVal.length;
    int newLength = field.getLength().intValue();
    if (newLength != -1 && newLength < length) {
      return new String(byteVal, 0, newLength);
    } else {
      return newValue;
    }
  }

  @Override
  public Object decodePhoenixFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    int tarLen = 0;
    // The maximum length is read from the type parameters under the field type key and parsed as
    // an integer; text that is not a number raises CONVERT_NUMBER_FORMAT_ERROR.
    String length = dataTypeParamJson.get(fieldType).toString();
    try {
      tarLen =  Math.min(Integer.parseInt(length), value.length);
    } catch (NumberFormatException e) {
      throw new SqoopException(CommonError.CONVERT_NUMBER_FORMAT_ERROR, "length: " + length);
    }
    if (tarLen < 0) {
      tarLen = value.length;
    }
    // A null decode still yields an empty HiveVarchar, so the ORC column gets a value; tarLen also
    // serves as the varchar's maximum length.
    Object obj = PVarchar.INSTANCE.toObject(value, 0, tarLen);
    if (obj == null) {
      return new HiveVarchar("", tarLen);
    } else {
      return new HiveVarchar(obj.toString(), tarLen);
    }
  }

  @Override
  public Object decodePhoenixFieldForHiveCsv(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    int tarLen = 0;
    // Uses the same length handling as the ORC path, but the cell is plain text and a null decode
    // becomes an empty string.
    String length = dataTypeParamJson.get(fieldType).toString();
    try {
      tarLen =  Math.min(Integer.parseInt(length), value.length);
    } catch (NumberFormatException e) {
      throw new SqoopException(CommonError.CONVERT_NUMBER_FORMAT_ERROR, "length: " + length);
    }
    if (tarLen < 0) {
      tarLen = value.length;
    }
    Object obj = PVarchar.INSTANCE.toObject(value, 0, tarLen);
    if (obj == null) {
      return "";
    } else {
      return obj.toString();
    }
  }

  @Override
  public Object decodeStringFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    // Unlike the Phoenix-decoding paths, a missing length parameter is reported as
    // PARAMETER_EMPTY.
    String length = ObjectUtils.toString(dataTypeParamJson.get(fieldType), null);
    if (length == null) {
      throw new SqoopException(CommonError.PARAMETER_EMPTY, "fieldType: " + fieldType);
    }
    int tarLen = 0;
    try {
      tarLen =  Math.min(Integer.parseInt(length), value.length);
    } catch (NumberFormatException e) {
      throw new SqoopException(CommonError.CONVERT_NUMBER_FORMAT_ERROR, "length: " + length);
    }
    if (tarLen < 0) {
      tarLen = value.length;
    }
    // The whole input is decoded with the platform default charset, and tarLen is passed as the
    // HiveVarchar's maximum length.
    return new HiveVarchar(new String(value), tarLen);
  }

  @Override
  public Object updateFieldValue(SqoopField field, Object obj, UpdateOperator updateOperator, Object updateValue) {
    // Both operands are truncated to the field length first, but the concatenated result is not
    // cut again: with length 3, "abcd" ADD "xy" gives "abcxy". An operator not matched below
    // returns the truncated old value.
    String oldValue = convertToString(field, obj);
    String updateVal = convertToString(field, updateValue);
    String val = oldValue;
    switch (updateOperator) {
      case ADD:
        val = oldValue + updateVal;
        break;
      case EQUAL:
        val = updateVal;
        break;
      case SUBTRACT:
        throw new SqoopException(CommonError.CONVERT_DATA_TYPE, "The type is not supported");
    }
    return val;
  }

}
