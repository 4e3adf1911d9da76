/*
 * Each constant holds one English fragment, returned by getMessage. Leading spaces and commas
 * belong to the fragment, so callers join the fragments with no separator of their own.
 */
package org.apache.sqoop.language;

/**
 * Message fragments that callers join with names and values.
 */
public enum LanguageError {

  COMMON_006("."),

  ERROR_164("The input path"),
  ERROR_165("does not exist."),
  ERROR_166("The value is not a number."),
  ERROR_173("The input path is empty."),

  /**
   * Same text as PRECONDITIONS_044; both open a message that names a step.
   */
  ERROR_230("Step"),
  ERROR_231(", repeated field name:"),
  ERROR_232(", field"),
  ERROR_233(" has the same position as field "),

  PRECONDITIONS_044("Step"),
  PRECONDITIONS_045(", field"),
  PRECONDITIONS_046(", invalid value: "),
  PRECONDITIONS_047(", operator not allowed: ");

  private final String message;

  private LanguageError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
