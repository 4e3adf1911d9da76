/*
 * Gives NumberCodec a float for FLOAT values, with Phoenix PFloat bytes.
 */
package org.apache.sqoop.step.codec;

import java.math.BigDecimal;

import org.apache.phoenix.schema.types.PFloat;

/**
 * FLOAT fields.
 */
public class FloatCodec extends NumberCodec {

  public FloatCodec() {
    super(PFloat.INSTANCE);
  }

  @Override
  protected Object fromDecimal(BigDecimal value) {
    // A value such as 1e39 becomes infinity rather than throwing.
    return value.floatValue();
  }
}
