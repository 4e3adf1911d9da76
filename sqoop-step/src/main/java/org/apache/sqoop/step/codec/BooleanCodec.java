/*
 * Converts BOOLEAN values for the Phoenix PBoolean encoding that PhoenixTypeCodec applies; it
 * accepts Booleans, numbers, and the texts true, false, 1 and 0.
 */
package org.apache.sqoop.step.codec;

import org.apache.phoenix.schema.types.PBoolean;
import org.apache.sqoop.CommonError;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;

/**
 * BOOLEAN fields: "true"/"false" in any case, or a number (0 is false).
 */
public class BooleanCodec extends PhoenixTypeCodec {

  public BooleanCodec() {
    super(PBoolean.INSTANCE);
  }

  @Override
  public Object convertToObject(SqoopField field, Object value) {
    if (value instanceof Boolean) {
      return value;
    }
    if (value instanceof Number) {
      // Any nonzero number is true, so 0.5 gives true.
      return ((Number) value).doubleValue() != 0;
    }
    String text = textOrNull(value);
    if (text == null) {
      return null;
    }
    // The text is trimmed first, so " TRUE " gives true, while the text "2" throws even though the
    // number 2 is true.
    if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
      return Boolean.TRUE;
    }
    if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
      return Boolean.FALSE;
    }
    throw new SqoopException(CommonError.CONVERT_DATA_TYPE, "Not a boolean: " + text);
  }
}
