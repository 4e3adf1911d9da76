package org.apache.sqoop.framework.configuration;

/**
 * File formats of a Hive table that a job writes.
 */
public enum HiveFileStorageFormat {
  CSV,
  ORC,
  RC,
  PARQUET
}
