package org.apache.sqoop.step.codec;

import java.math.BigDecimal;

import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.phoenix.schema.types.PDecimal;
import org.json.simple.JSONObject;

/**
 * DECIMAL fields. For Hive the parameter is "precision,scale".
 */
public class DecimalCodec extends NumberCodec {

  public DecimalCodec() {
    super(PDecimal.INSTANCE);
  }

  @Override
  protected Object fromDecimal(BigDecimal value) {
    // No rounding or range check is done; the parsed BigDecimal is kept as it is.
    return value;
  }

  @Override
  public Object decodePhoenixFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    BigDecimal decimal = (BigDecimal) PDecimal.INSTANCE.toObject(value);
    return decimal == null ? null : toHiveDecimal(decimal, dataTypeParamJson);
  }

  @Override
  public Object decodePhoenixFieldForHiveCsv(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    BigDecimal decimal = (BigDecimal) PDecimal.INSTANCE.toObject(value);
    // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
    return decimal == null ? "" : decimal.toPlainString();
  }

  @Override
  public Object decodeStringFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    // The text is parsed through the PhoenixTypeCodec and NumberCodec conversion before Hive's
    // precision and scale are applied.
    BigDecimal decimal = (BigDecimal) super.decodeStringFieldForHiveOrc(value, fieldType, dataTypeParamJson);
    return decimal == null ? null : toHiveDecimal(decimal, dataTypeParamJson);
  }

  private static HiveDecimal toHiveDecimal(BigDecimal decimal, JSONObject dataTypeParamJson) {
    HiveDecimal hiveDecimal = HiveDecimal.create(decimal);
    Object format = dataTypeParamJson == null ? null : dataTypeParamJson.get("DECIMAL");
    if (format == null) {
      return hiveDecimal;
    }
    // With "10,2", 3.456 becomes 3.46, and a value needing more than 8 integer digits gives null
    // from enforcePrecisionScale.
    String[] precisionScale = format.toString().split(",");
    return HiveDecimal.enforcePrecisionScale(hiveDecimal, Integer.parseInt(precisionScale[0].trim()),
        Integer.parseInt(precisionScale[1].trim()));
  }
}
