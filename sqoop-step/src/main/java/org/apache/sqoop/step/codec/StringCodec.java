/*
 * Decodes STRING values for Hive as plain strings with no length, and leaves all other handling to
 * VcharCodec.
 */
package org.apache.sqoop.step.codec;

import org.apache.phoenix.schema.types.PVarchar;
import org.json.simple.JSONObject;

/**
 * STRING fields: like VARCHAR, but Hive's string type has no length.
 */
public class StringCodec extends VcharCodec {

  @Override
  public Object decodePhoenixFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    return PVarchar.INSTANCE.toObject(value);
  }

  @Override
  public Object decodePhoenixFieldForHiveCsv(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    Object obj = PVarchar.INSTANCE.toObject(value);
    // For CSV a null becomes the empty string; any other value is returned as decoded.
    return obj == null ? "" : obj;
  }

  @Override
  public Object decodeStringFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    // The bytes are read in the default charset.
    return new String(value);
  }
}
