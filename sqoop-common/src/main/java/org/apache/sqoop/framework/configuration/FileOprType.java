package org.apache.sqoop.framework.configuration;

/**
 * What is done when a target file exists: fail (ERROR), write beside it under a new name
 * (RENAME), append to it (APPEND), replace it (OVERRIDE) or keep it and drop the new one (IGNORE).
 */
public enum FileOprType {
  ERROR, RENAME, APPEND, OVERRIDE, IGNORE
}
