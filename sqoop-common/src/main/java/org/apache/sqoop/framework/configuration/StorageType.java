package org.apache.sqoop.framework.configuration;

/**
 * Where an IMPORT job stores its records.
 */
public enum StorageType {
  HDFS, HIVE, HBASE_BULKLOAD, HBASE_PUTLIST, CLICKHOUSE
}
