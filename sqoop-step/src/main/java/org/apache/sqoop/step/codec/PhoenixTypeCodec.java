package org.apache.sqoop.step.codec;

import org.apache.phoenix.schema.SortOrder;
import org.apache.phoenix.schema.types.PDataType;
import org.apache.sqoop.CommonError;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.UpdateOperator;
import org.json.simple.JSONObject;

/**
 * A codec whose Java value is the one of a Phoenix type: the Phoenix bytes are that type's, and
 * the Hive ORC value is the decoded Java value. A null or blank text converts to null, and null
 * encodes to the empty array (Phoenix's null).
 */
public abstract class PhoenixTypeCodec extends DataCodecBase {

  private final PDataType<?> phoenixType;

  protected PhoenixTypeCodec(PDataType<?> phoenixType) {
    this.phoenixType = phoenixType;
  }

  @Override
  public byte[] encodePhoenixField(SqoopField field, Object value, boolean rowkeySortDesc) {
    Object obj = convertToObject(field, value);
    if (obj == null) {
      return new byte[0];
    }
    if (!rowkeySortDesc) {
      return phoenixType.toBytes(obj);
    }
    return phoenixType.toBytes(obj, SortOrder.DESC);
  }

  @Override
  public Object decodePhoenixField(SqoopField field, byte[] value, boolean rowkeySortDesc) {
    if (!rowkeySortDesc) {
      return phoenixType.toObject(value);
    }
    return phoenixType.toObject(value, SortOrder.DESC);
  }

  @Override
  public String convertToString(SqoopField field, Object obj) {
    Object value = convertToObject(field, obj);
    return value == null ? null : value.toString();
  }

  @Override
  public Object decodePhoenixFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    return phoenixType.toObject(value);
  }

  @Override
  public Object decodePhoenixFieldForHiveCsv(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    Object obj = decodePhoenixFieldForHiveOrc(value, fieldType, dataTypeParamJson);
    return obj == null ? "" : obj.toString();
  }

  @Override
  public Object decodeStringFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    return convertToObject(new SqoopField(), value);
  }

  @Override
  public Object updateFieldValue(SqoopField field, Object obj, UpdateOperator updateOperator, Object updateValue) {
    throw new SqoopException(CommonError.CONVERT_DATA_TYPE, "The type is not supported");
  }

  /**
   * The trimmed text of a value, or null when it is blank.
   */
  protected static String textOrNull(Object value) {
    String text = objectToString(value).trim();
    return text.isEmpty() ? null : text;
  }
}
