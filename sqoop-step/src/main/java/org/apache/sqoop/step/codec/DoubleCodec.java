/*
 * Gives NumberCodec a double for DOUBLE values, with Phoenix PDouble bytes.
 */
package org.apache.sqoop.step.codec;

import java.math.BigDecimal;

import org.apache.phoenix.schema.types.PDouble;

/**
 * DOUBLE fields.
 */
public class DoubleCodec extends NumberCodec {

  public DoubleCodec() {
    super(PDouble.INSTANCE);
  }

  @Override
  protected Object fromDecimal(BigDecimal value) {
    // Values beyond double's range become infinity rather than throwing.
    return value.doubleValue();
  }
}
