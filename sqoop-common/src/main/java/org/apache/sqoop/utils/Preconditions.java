package org.apache.sqoop.utils;

import org.apache.sqoop.common.ErrorCode;
import org.apache.sqoop.common.SqoopException;

/**
 * Argument checks that throw a SqoopException with the given code and message.
 */
public final class Preconditions {

  private Preconditions() {
  }

  public static void checkArgument(boolean expression, ErrorCode code, String message) {
    if (!expression) {
      throw new SqoopException(code, message);
    }
  }

  public static void checkNotNull(Object reference, ErrorCode code, String message) {
    if (reference == null) {
      throw new SqoopException(code, message);
    }
  }
}
