/*
 * Classifies a transfer by joining the source and destination schema type strings with "2", so
 * "jdbc" and "hive" become "jdbc2hive", and comparing that key with the known pairs.
 * isDirectSchemas tests the key against directSchemaTypes, getRecordType chooses a RecordType from
 * a schema and its peer schema, and isFileToFileSchemas flags the plain file-copy pairs. The
 * Matcher overloads pass the matcher's from and to schemas to the schema versions, and
 * hasPartionColumns scans one schema's columns.
 */
package org.apache.sqoop.connector.common;

import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.connector.matcher.Matcher;
import org.apache.sqoop.schema.Schema;
import org.apache.sqoop.schema.type.Column;

public class SchemaUtil {
    private static final String CSV2CSV = "csv2csv";
    private static final String CSV2JDBC = "csv2jdbc";
    private static final String CSV2HIVE = "csv2hive";
    private static final String CSV2HBASE = "csv2hbase";
    private static final String HIVE2CSV = "hive2csv";
    private static final String HIVE2JDBC = "hive2jdbc";
    private static final String HIVE2HBASE = "hive2hbase";
    private static final String HIVE2HIVE = "hive2hive";
    private static final String JDBC2HIVE = "jdbc2hive";
    private static final String JDBC2CSV = "jdbc2csv";
    private static final String JDBC2HBASE = "jdbc2hbase";
    private static final String JDBC2JDBC = "jdbc2jdbc";
    private static final String HBASE2CSV = "hbase2csv";
    private static final String HBASE2HIVE = "hbase2hive";
    private static final String HBASE2JDBC = "hbase2jdbc";
    private static final String BINARY2BINARY = "binary2binary";

    /**
     * Lists all sixteen pair constants above; lookup is a linear equality scan, so the order has
     * no effect, and a pair not listed, such as "hbase2hbase", is not direct.
     */
    static String[] directSchemaTypes = {
            CSV2CSV,
            JDBC2HIVE,
            BINARY2BINARY,
            HIVE2CSV,
            CSV2HIVE,
            JDBC2CSV,
            HBASE2CSV,
            HBASE2HIVE,
            HBASE2JDBC,
            CSV2HBASE,
            HIVE2HBASE,
            JDBC2HBASE,
            CSV2JDBC,
            HIVE2JDBC,
            JDBC2JDBC,
            HIVE2HIVE
    };

    public static boolean isDirectSchemas(Schema fromSchema, Schema toSchema){
        // The match is exact and case-sensitive; a null type becomes the text "null" and matches
        // nothing.
        String type = fromSchema.getType()+"2"+toSchema.getType();

        for (String allowType : directSchemaTypes){
            if(allowType.equals(type)){
                return true;
            }
        }
        return false;
    }

    public static boolean isDirectSchemas(Matcher matcher){
        return  isDirectSchemas(matcher.getFromSchema(), matcher.getToSchema());
    }

    /**
     * A null schema or one without a peer falls back to OBJECT_ARRAY, and the key is built with
     * this schema first and its peer second.
     */
    public static RecordType getRecordType(Schema schema){
        if (schema == null) {
            return RecordType.OBJECT_ARRAY;
        }

        Schema peerSchema;

        peerSchema = schema.getPeerSchema();

        if(peerSchema == null){
            return RecordType.OBJECT_ARRAY;
        }

        String type = schema.getType() + "2" + peerSchema.getType();
        // Pairs with no case here fall through to the OBJECT_ARRAY return at the end.
        switch (type) {
            case CSV2JDBC:
            case HIVE2CSV:
            case HIVE2HBASE:
            case HIVE2HIVE:
            case JDBC2CSV:
            case JDBC2HBASE:
            case JDBC2HIVE:
            case HBASE2CSV:
            case HBASE2HIVE:
            case HBASE2JDBC:
            case CSV2HIVE:
            case CSV2HBASE:
            case HIVE2JDBC:{
                return RecordType.STRING_ARRAY;
            }
            case JDBC2JDBC:{
                return RecordType.OBJECT_ARRAY;
            }
            case BINARY2BINARY: {
                return RecordType.BINARY;
            }
            case CSV2CSV:{
                // Separators "," and "|" give STRING_ARRAY so fields are re-split; equal
                // separators, or either one empty or null, give STRING so lines pass through
                // whole.
                if(StringUtils.isNotEmpty(schema.getFieldSeparator()) && StringUtils.isNotEmpty(peerSchema.getFieldSeparator()) &&
                        !schema.getFieldSeparator().equals(peerSchema.getFieldSeparator())){
                    // CSV输入输出格式不同
                    return RecordType.STRING_ARRAY;
                }
                else{
                    // CSV输入输出格式一样，直接拷贝文件
                    return RecordType.STRING;
                }
            }
        }
        return RecordType.OBJECT_ARRAY;
    }

    public static boolean isFileToFileSchemas(Matcher matcher){
        return isFileToFileSchemas(matcher.getFromSchema(), matcher.getToSchema());
    }

    public static boolean isFileToFileSchemas(Schema fromSchema, Schema toSchema){
        String type = fromSchema.getType()+"2"+toSchema.getType();
        // Only csv2csv and binary2binary count; every other pair returns false.
        return CSV2CSV.equals(type) || BINARY2BINARY.equals(type);
    }

    /**
     * A null schema has no partition columns, and the scan stops at the first partition column it
     * finds.
     */
    public static boolean hasPartionColumns(Schema schema){
        if(schema == null){
            return false;
        }
        for(Column column: schema.getColumnsList()){
            if(column.isPartitionColumn()){
                return true;
            }
        }
        return false;
    }
}
