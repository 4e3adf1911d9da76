/*
 * Encodes CHAR values as Phoenix PChar bytes padded with spaces to the field length, and decodes
 * them for Phoenix reads and for Hive ORC and CSV rows; VcharCodec supplies the conversion to the
 * Java string.
 */
package org.apache.sqoop.step.codec;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.phoenix.schema.SortOrder;
import org.apache.phoenix.schema.types.PChar;
import org.apache.sqoop.step.SqoopField;
import org.json.simple.JSONObject;

/**
 * CHAR fields: like VARCHAR, but Phoenix stores the value padded with spaces to the field length
 * and Hive gets a HiveChar of the length under "CHAR" in the parameters.
 */
public class CharCodec extends VcharCodec {

  @Override
  public byte[] encodePhoenixField(SqoopField field, Object value, boolean rowkeySortDesc) {
    // rightPad only adds spaces, so with length 5 "ab" becomes "ab   ", while a longer text stays
    // as it is.
    String padded = StringUtils.rightPad((String) convertToObject(field, value), field.getLength().intValue());
    if (!rowkeySortDesc) {
      return PChar.INSTANCE.toBytes(padded);
    }
    return PChar.INSTANCE.toBytes(padded, SortOrder.DESC);
  }

  @Override
  public Object decodePhoenixField(SqoopField field, byte[] value, boolean rowkeySortDesc) {
    if (!rowkeySortDesc) {
      return PChar.INSTANCE.toObject(value);
    }
    return PChar.INSTANCE.toObject(value, SortOrder.DESC);
  }

  @Override
  public Object decodePhoenixFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    Object obj = PChar.INSTANCE.toObject(value);
    // A null decode gives a null Hive value rather than an empty HiveChar.
    return obj == null ? null : new HiveChar(obj.toString(), getLength(value, dataTypeParamJson));
  }

  @Override
  public Object decodePhoenixFieldForHiveCsv(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    Object obj = PChar.INSTANCE.toObject(value);
    return obj == null ? "" : obj.toString();
  }

  @Override
  public Object decodeStringFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    // Reads the bytes as text in the default charset, without the Phoenix decoding used above.
    return new HiveChar(new String(value), getLength(value, dataTypeParamJson));
  }

  private static int getLength(byte[] value, JSONObject dataTypeParamJson) {
    Object length = dataTypeParamJson == null ? null : dataTypeParamJson.get("CHAR");
    // Without a CHAR parameter the byte count is the length, so 3 bytes give a HiveChar of length
    // 3.
    return length == null ? value.length : Integer.parseInt(length.toString());
  }
}
