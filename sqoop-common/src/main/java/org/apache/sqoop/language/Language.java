package org.apache.sqoop.language;

/**
 * Message keys. An error message built as DELIMITER + key + DELIMITER is a key that a reader
 * resolves to text in its language.
 */
public final class Language {

  public static final String LANGUAGE_DELIMITER = "#";

  private Language() {
  }
}
