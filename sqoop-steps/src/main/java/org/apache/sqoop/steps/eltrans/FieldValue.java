package org.apache.sqoop.steps.eltrans;

/**
 * A mutable holder of one field value, bound as an EL variable: ELOperation sets the value of
 * each row, and the ELFunctions take and return holders.
 */
public class FieldValue {

  private Object value;

  public FieldValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
