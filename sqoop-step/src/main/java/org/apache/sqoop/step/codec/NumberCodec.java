package org.apache.sqoop.step.codec;

import java.math.BigDecimal;

import org.apache.phoenix.schema.types.PDataType;
import org.apache.sqoop.CommonError;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.UpdateOperator;

/**
 * Numbers: a number or a numeric text becomes the type's Java number. Integer types reject a
 * fraction or a value out of their range.
 */
public abstract class NumberCodec extends PhoenixTypeCodec {

  protected NumberCodec(PDataType<?> phoenixType) {
    super(phoenixType);
  }

  protected abstract Object fromDecimal(BigDecimal value);

  @Override
  public Object convertToObject(SqoopField field, Object value) {
    String text = value instanceof Number ? value.toString() : textOrNull(value);
    if (text == null) {
      return null;
    }
    try {
      return fromDecimal(new BigDecimal(text));
    } catch (NumberFormatException | ArithmeticException e) {
      throw new SqoopException(CommonError.CONVERT_NUMBER_FORMAT_ERROR, text, e);
    }
  }

  /**
   * ADD and SUBTRACT apply the number to the value (a null value stays null); EQUAL sets it.
   */
  @Override
  public Object updateFieldValue(SqoopField field, Object obj, UpdateOperator updateOperator, Object updateValue) {
    Object oldValue = convertToObject(field, obj);
    BigDecimal update = new BigDecimal(objectToString(updateValue).trim());
    if (updateOperator == UpdateOperator.EQUAL) {
      return fromDecimal(update);
    }
    if (oldValue == null) {
      return null;
    }
    BigDecimal old = new BigDecimal(oldValue.toString());
    return fromDecimal(updateOperator == UpdateOperator.ADD ? old.add(update) : old.subtract(update));
  }
}
