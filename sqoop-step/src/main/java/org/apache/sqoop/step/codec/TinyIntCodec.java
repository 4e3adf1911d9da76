/*
 * Gives NumberCodec a byte for TINYINT values, with Phoenix PTinyint bytes.
 */
package org.apache.sqoop.step.codec;

import java.math.BigDecimal;

import org.apache.phoenix.schema.types.PTinyint;

/**
 * TINYINT fields.
 */
public class TinyIntCodec extends NumberCodec {

  public TinyIntCodec() {
    super(PTinyint.INSTANCE);
  }

  @Override
  protected Object fromDecimal(BigDecimal value) {
    // A fraction or a value outside -128..127, such as 200, throws.
    return value.byteValueExact();
  }
}
