/*
 * Turns a unit string, either "char" or "byte", into a splitter of the given total length.
 * Matching is exact and case-sensitive, and any other unit throws a SqoopException with
 * UNKNOWN_FIXED_LENGTH_UNIT.
 */
package org.apache.sqoop.steps.csvtrans.fixedSplit;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.StepError;

public final class FixedSplitFactory {

  private enum FixedUnit {
    CHAR("char"),
    BYTE("byte");

    private final String message;

    FixedUnit(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }

    /**
     * Scans both units in order; for example "BYTE" or " byte" matches neither and throws.
     */
    public static FixedUnit getUnitByString(String fixedUnit) {
      for (FixedUnit unit : FixedUnit.values()) {
        if (unit.getMessage().equals(fixedUnit)) {
          return unit;
        }
      }
      throw new SqoopException(StepError.UNKNOWN_FIXED_LENGTH_UNIT,
        "Input fixed length unit: " + fixedUnit);
    }
  }

  public static FixedSplit getFixedSplit(String fixedUnit, int totalFixedLength) {
    FixedUnit unit = FixedUnit.getUnitByString(fixedUnit);
    switch (unit) {
      case CHAR:
        return new FixedCharSplit(totalFixedLength);
      case BYTE:
        // Built without a charset, so setCharSet has to be called before setLineAndCheck encodes
        // with it.
        return new FixedByteSplit(totalFixedLength);
      // Not reached while the enum holds only these two units, since getUnitByString already
      // throws for anything else.
      default:
        throw new SqoopException(StepError.UNKNOWN_FIXED_LENGTH_UNIT, "Input fixed length unit: " + fixedUnit);
    }
  }
}
