/*
 * Gives NumberCodec a long for BIGINT values, with Phoenix PLong bytes.
 */
package org.apache.sqoop.step.codec;

import java.math.BigDecimal;

import org.apache.phoenix.schema.types.PLong;

/**
 * BIGINT fields.
 */
public class BigIntCodec extends NumberCodec {

  public BigIntCodec() {
    super(PLong.INSTANCE);
  }

  @Override
  protected Object fromDecimal(BigDecimal value) {
    // A value of 1.0 gives 1, but 1.5 or a value beyond long's range throws.
    return value.longValueExact();
  }
}
