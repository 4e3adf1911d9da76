/*
 * Kinds of record representation that SchemaUtil.getRecordType selects for a transfer.
 */
package org.apache.sqoop.connector.common;

public enum RecordType {
    OBJECT_ARRAY,
    STRING_ARRAY,
    STRING,
    BINARY;

    private RecordType(){}
}
