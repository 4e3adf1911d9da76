package org.apache.sqoop.common;

/**
 * Text helpers.
 */
public final class StringProcessing {

  private StringProcessing() {
  }

  /**
   * Makes a value safe to log: carriage returns and line feeds are escaped, so a value cannot
   * forge extra log lines. Null stays null.
   */
  public static String processLogInject(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\r", "\\r").replace("\n", "\\n");
  }
}
