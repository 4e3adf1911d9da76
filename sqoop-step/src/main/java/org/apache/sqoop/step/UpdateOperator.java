package org.apache.sqoop.step;

import org.apache.sqoop.common.SqoopException;

/**
 * How UpdateFields changes a value: ADD adds a number or appends text, SUBTRACT subtracts a
 * number, EQUAL replaces the value.
 */
public enum UpdateOperator {
  ADD("+"),
  SUBTRACT("-"),
  EQUAL("=");

  private final String code;

  private UpdateOperator(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }

  /**
   * Accepts the symbol ("+", "-", "=") or the name in any case ("add").
   */
  public static UpdateOperator getOperatorByCode(String code) {
    for (UpdateOperator operator : values()) {
      if (operator.code.equals(code) || operator.name().equalsIgnoreCase(code)) {
        return operator;
      }
    }
    throw new SqoopException(StepError.INVALID_STEP_PARAMETER, "update_operator: " + code);
  }
}
