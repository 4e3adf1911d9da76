package org.apache.sqoop.framework.configuration;

/**
 * Hive column types, named like the step field type codes (SqoopField.FieldType.getCode()).
 */
public enum HiveFieldDataType {
  CHAR,
  VARCHAR,
  STRING,
  INTEGER,
  BIGINT,
  SMALLINT,
  TINYINT,
  FLOAT,
  DOUBLE,
  DECIMAL,
  BOOLEAN,
  DATE,
  TIME,
  TIMESTAMP,
  VARBINARY
}
