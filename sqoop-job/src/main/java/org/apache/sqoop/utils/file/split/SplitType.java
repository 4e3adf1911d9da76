package org.apache.sqoop.utils.file.split;

/**
 * How input files are shared among map tasks: FILE keeps each file whole.
 */
public enum SplitType {
  FILE
}
