package org.apache.sqoop.step;

import org.apache.sqoop.common.ErrorCode;
import org.apache.sqoop.language.Language;

/**
 * Error codes raised by steps. Both the code and the message key come from the constant name, so
 * renaming a constant changes what callers and language lookups see.
 */
public enum StepError implements ErrorCode {
    /** Unknown error **/
    UNKNOWN_ERROR,
    /** Invalid step error **/
    INVALID_STEP_PARAMETER,
    /**Sqoop Step no name error*/
    NO_STEP_NAME,
    /** Sqoop Step no hive data storage type error */
    NO_HIVE_DATA_STORAGE_TYPE,
    /** Sqoop Step no orc file version */
    NO_HIVE_ORC_FILE_VERSION,
    /** Sqoop Step no file compression format type error */
    NO_HIVE_FILE_COMPRESSION_FORMAT,
    /** Input field not contained error **/
    NOT_CONTAIN_FIELD,
    /** Input field type wrong **/
    FIELD_TYPE_WRONG,
    /** Input field type not long **/
    FIELD_TYPE_NOT_LONG,
    /** Input date format error **/
    FIELD_TYPE_NOT_DATE,
    /**Input time format error**/
    FIELD_TYPE_NOT_TIME,
    /** Invalid date conversion unit **/
    INVALID_CONVERSION_UNIT,
    FIELD_TYPE_NOT_TIMESTAMP,
    INVALID_FIELD_TYPE,
    NO_DATE_FORMAT,
    PARSE_DATE_TIME_FAILED,
    REPEATED_FIELD_NAME,
    REPEATED_COLUMN_NAME,
    REPEATED_FIELD_POSITION,
    INVALID_POSITION,
    INVALID_PARTITIONKEY_ORDER,
    INVALID_HIVERECORD_JOINTOLINE,
    NOT_SET_HIVE_ORC_ROW_TYPE,
    INVALID_CHAR_LENGTH,
    INVALID_LONG_VALUE,
    INVALID_VARCHAR_LENGTH,
    INVALID_DATE_VALUE,
    INVALID_EXPRESSION_OUTPUT_TYPE,
    NO_FIELD_ATTRIBUTES,
    STEP_INPUT_TYPE_NOT_INT,
    INVALID_FIELD_ATTR,
    MODULUS_LESS_THEN_ZERO,
    NOT_SET_COLD_FIELD_NAME,
    NOT_SET_DELIMITER,
    NOT_SET_FIELD_NAME,
    INVALID_DECIMAL_FORMAT,
    NUMBER_FORMAT_CONVERT_ERROR,
    NOT_SET_TABLE_NAME,
    NOT_SET_FAMILY_NAME,
    NOT_SET_COLUMN_NAME,
    NOT_SET_IN_FIELD_NAME,
    NOT_SET_OUT_FIELD_NAME,
    NOT_SET_PARTITIONKEY_ORDER,
    NOT_SET_EL_EXPRESSION,
    UNKNOWN_TABLE_TYPE,
    UNKNOWN_CONVERT_TYPE,
    SAME_FAMILY_NAME,
    UNKNOWN_LOGIC_CONNECTOR,
    UNKNOWN_FILTER_OPERATOR,
    UNKNOWN_FIXED_LENGTH_UNIT,
    UNKNOWN_ENCODING_FORMAT,
    NOT_SET_ROWKEY,
    NOT_SET_FAMILY,
    MORE_THAN_ONE_ROWKEY,
    CONSTANTS_VALUE_TYPE_ERROR,
    UNSUPPORTED_FIELD_TYPE,
    UNSUPPORTED_HIVE_FILE_STORAGE_FORMAT,
    NOT_ENOUGH_PARTITON_NAMES_AND_VALUES,
    ONLY_ROWKEY,
    INVALID_HTML_TAG,
    INVALID_VALUE,
    LENGTH_NOT_BIGGER,
    LENGTH_NOT_SMALLER,
    NULL_DECIMAL_FORMAT
    ;



    @Override
    public String getCode() {
        // The code is the enum constant name, for example "NO_STEP_NAME".
        return this.toString();
    }

    @Override
    public String getMessage() {
        StringBuilder builder = new StringBuilder();
        // Builds a lookup key rather than readable text: the delimiter, then
        // "StepError_NO_STEP_NAME" (for example), then the delimiter again. Renaming the class
        // changes every key.
        builder.append(Language.LANGUAGE_DELIMITER).append(getClass().getSimpleName()).append("_").append(this.toString()).append(Language.LANGUAGE_DELIMITER);
        return builder.toString();
    }
}
