package org.apache.sqoop.steps.csvtrans.fixedSplit;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.StepError;

public final class FixedSplitFactory {

  private enum FixedUint {
    CHAR("char"),
    BYTE("byte");

    private final String message;

    FixedUint(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }

    /**
     * The match is exact and case-sensitive, so only "char" or "byte" are accepted. Anything else,
     * including null, throws UNKNOWN_FIXED_LENGTH_UNIT.
     */
    public static FixedUint getUintByString(String fixedUint) {
      for (FixedUint unit : FixedUint.values()) {
        if (unit.getMessage().equals(fixedUint)) {
          return unit;
        }
      }
      throw new SqoopException(StepError.UNKNOWN_FIXED_LENGTH_UNIT,
        "Input fixed length unit: " + fixedUint);
    }
  }

  public static FixedSplit getFixedSplit(String fixedUint, int totalFixedLength) {
    FixedUint unit = FixedUint.getUintByString(fixedUint);
    switch (unit) {
      case CHAR:
        return new FixedCharSplit(totalFixedLength);
      case BYTE:
        // Returned without a charset, so the caller must call setCharSet before splitting.
        return new FixedByteSplit(totalFixedLength);
      // Not reached for the current units, because the lookup above already throws.
      default:
        throw new SqoopException(StepError.UNKNOWN_FIXED_LENGTH_UNIT, "Input fixed length unit: " + fixedUint);
    }
  }
}
