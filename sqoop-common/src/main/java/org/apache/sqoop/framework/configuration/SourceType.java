package org.apache.sqoop.framework.configuration;

/**
 * What an EXPORT job reads.
 */
public enum SourceType {
  HDFS, HBASE, SPARK, HIVE
}
