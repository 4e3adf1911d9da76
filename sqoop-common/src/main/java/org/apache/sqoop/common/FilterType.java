package org.apache.sqoop.common;

/**
 * How a file or path filter is matched: WILDCARD patterns use '*' and '?'.
 */
public enum FilterType {
  WILDCARD
}
