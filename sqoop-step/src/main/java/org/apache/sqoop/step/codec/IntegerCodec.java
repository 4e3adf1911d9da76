/*
 * Gives NumberCodec an int for INTEGER values, with Phoenix PInteger bytes.
 */
package org.apache.sqoop.step.codec;

import java.math.BigDecimal;

import org.apache.phoenix.schema.types.PInteger;

/**
 * INTEGER fields.
 */
public class IntegerCodec extends NumberCodec {

  public IntegerCodec() {
    super(PInteger.INSTANCE);
  }

  @Override
  protected Object fromDecimal(BigDecimal value) {
    // A value of 1.0 gives 1, while 1.5 or 3000000000 throws ArithmeticException.
    return value.intValueExact();
  }
}
