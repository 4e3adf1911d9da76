/*
 * Gives NumberCodec a short for SMALLINT values, with Phoenix PSmallint bytes.
 */
package org.apache.sqoop.step.codec;

import java.math.BigDecimal;

import org.apache.phoenix.schema.types.PSmallint;

/**
 * SMALLINT fields.
 */
public class SmallIntCodec extends NumberCodec {

  public SmallIntCodec() {
    super(PSmallint.INSTANCE);
  }

  @Override
  protected Object fromDecimal(BigDecimal value) {
    // A fraction or a value outside -32768..32767, such as 40000, throws.
    return value.shortValueExact();
  }
}
