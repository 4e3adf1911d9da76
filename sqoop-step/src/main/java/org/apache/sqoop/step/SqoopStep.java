/*
 * Base for configurable pipeline steps, plus static helpers that read and check a step's JSON
 * settings. A subclass's initialize reads the step name, delimiters, field array and per-field
 * settings with these parsers. It runs the checkField checks while it builds its field map and
 * list, and it stores derived settings in stepInfoItems, which getStepInfo hands out. At run time
 * process is called once per record and writes its results into outList; the base version rejects
 * every record. StepType marks each step as input, output or transform.
 */
package org.apache.sqoop.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.common.StringProcessing;
import org.apache.sqoop.language.LanguageError;
import org.apache.sqoop.utils.Preconditions;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic over the record type that process receives; subclasses must supply getVersion and
 * initialize and override process to handle records.
 */
public abstract class SqoopStep<InputObject, NeedObject> {
    private static final Logger LOG = LoggerFactory.getLogger(SqoopStep.class);

    /**
     * JSON keys read from a step's settings object; the protected ones are also available to
     * subclasses for their own parsing.
     */
    protected static final String JSON_KEY_STEP_NAME = "name";
    protected static final String JSON_KEY_STEP_FIELDS = "fields";
    private static final String JSON_KEY_DELIMITER = "delimiter";
    private static final String JSON_KEY_LINE_DELIMITER = "line_delimiter";
    private static final String JSON_KEY_FIELD_NAME = "field_name";
    private static final String JSON_KEY_FIELD_POSITION = "position";
    protected static final String JSON_KEY_FIELD_IS_ROWKEY = "is_rowkey";
    protected static final String JSON_KEY_FIELD_IS_PARTITIONKEY = "is_partitionkey";
    protected static final String JSON_KEY_HIVE_FILE_STORAGE_FORMAT = "hive_file_storage_format";
    protected static final String JSON_KEY_HIVE_FILE_COMPRESSION_FORMAT = "hive_file_compression_format";
    protected static final String JSON_KEY_HIVE_ORC_FILE_VERSION = "hive_orc_file_version";
    protected static final String JSON_KEY_DECIMAL_FORMAT = "decimal_format";
    protected static final String JSON_KEY_FAMILY = "family";
    protected static final String JSON_KEY_FIELD_COLUMN = "column";
    protected static final String JSON_KEY_FIELD_TYPE = "type";
    protected static final String JSON_KEY_FIELD_LENGTH = "length";
    protected static final String JSON_KEY_FIXED_LENGTH = "fixed_length";
    protected static final String JSON_KEY_FIXED_UNIT = "fixed_unit";
    protected static final String JSON_KEY_FILE_ENCODING = "encoding";
    protected static final String JSON_KEY_FIELD_DATE_FORMAT = "date_format";
    protected static final String JSON_KEY_TABLE_TYPE = "table_type";
    protected static final String JSON_KEY_TABLE = "table";
    protected static final String JSON_KEY_CLICKHOUSE_TABLENAME = "tableName" ;
    protected static final String JSON_KEY_CLICKHOUSE_DATABASENAME = "databaseName" ;
    protected static final String JSON_KEY_DATABASE = "database";
    protected static final String JSON_KEY_FILTER = "filter";
    /**
     * Matches a whole string that starts with "#{" and ends with "}", for example "#{abc}";
     * nothing in this class applies it.
     */
    protected static final String FIELD_REGEX = "^#\\{.*\\}$";
    /**
     * Public defaults: the parsers here return null or an empty string rather than these, so
     * callers must fall back to them explicitly.
     */
    public static final String DEFAULT_DELIMITER = ",";
    public static final String STEP_INPUT_MARK = "Input";
    public static final String DEFAULT_LINE_DELIMITER = "\n";
    // Parameters describing this step
    protected final Map<TransParametersKey, Object> stepInfoItems = new HashMap<TransParametersKey, Object>();

    /**
     * Step Types Mark
     */
    public enum StepType {
        /**
         * Each constant carries a StepAttr; NORMAL, FIELDFILTER and UNKNOWN are transform steps,
         * so both isInputStep and isOutputStep return false for them.
         */
        NORMAL(StepAttr.TRANS),
        DB_INPUT(StepAttr.INPUT),
        DB_OUTPUT(StepAttr.OUTPUT),
        CSV_INPUT(StepAttr.INPUT),
        FIXED_INPUT(StepAttr.INPUT),
        HTML_INPUT(StepAttr.INPUT),
        FILE_OUTPUT(StepAttr.OUTPUT),
        HIVE_OUTPUT(StepAttr.OUTPUT),
        SPARK_OUTPUT(StepAttr.OUTPUT),
        HBASE_INPUT(StepAttr.INPUT),
        HIVE_INPUT(StepAttr.INPUT),
        SPARK_INPUT(StepAttr.INPUT),
        HBASE_OUTPUT(StepAttr.OUTPUT),
        FIELDFILTER(StepAttr.TRANS),
        CUSTOM_INPUT_1(StepAttr.INPUT),
        CUSTOM_INPUT_2(StepAttr.INPUT),
        CUSTOM_INPUT_3(StepAttr.INPUT),
        CUSTOM_OUTPUT_1(StepAttr.OUTPUT),
        CUSTOM_OUTPUT_2(StepAttr.OUTPUT),
        CUSTOM_OUTPUT_3(StepAttr.OUTPUT),
        CLICKHOUSE_OUTPUT(StepAttr.OUTPUT),
        UNKNOWN(StepAttr.TRANS),;

        /**
         * The three categories behind isInputStep and isOutputStep; private, so callers can only
         * ask through those two methods.
         */
        private enum StepAttr {
            INPUT,
            OUTPUT,
            TRANS
        }

        private final StepAttr stepAttr;

        StepType(StepAttr stepAttr) {
            this.stepAttr = stepAttr;
        }

        /**
         * True only for constants built with StepAttr.INPUT, such as CSV_INPUT or HIVE_INPUT.
         */
        public boolean isInputStep() {
            switch (stepAttr) {
            case INPUT:
                return true;
            default:
                return false;
            }
        }

        /**
         * True only for constants built with StepAttr.OUTPUT, such as HIVE_OUTPUT or
         * CLICKHOUSE_OUTPUT.
         */
        public boolean isOutputStep() {
            switch (stepAttr) {
            case OUTPUT:
                return true;
            default:
                return false;
            }
        }
    }

    public enum HBaseTableType {

        normal("normal"), phoenix("phoenix");

        private String value;

        private HBaseTableType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match on the stored text: "phoenix" gives phoenix, but "Phoenix"
         * or null match nothing and throw UNKNOWN_TABLE_TYPE.
         */
        public static HBaseTableType getTypeByValue(String value) {
            for (HBaseTableType type : HBaseTableType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new SqoopException(StepError.UNKNOWN_TABLE_TYPE);
        }
    }

    public abstract String getVersion();

    /**
     * Set parameters of the Steps
     * @param conf
     * @param stepJson
     * @param fieldMap
     */
    public abstract void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap);

    /**
     * Process each record,empty here,if necessary it will come true by the subclass
     *
     * @param record
     * @param outList
     * @param parameters
     * @return
     */
    public boolean process(InputObject record, List<Object> outList, Map<TransParametersKey, Object> parameters) {
        // Default for steps that do not override: logs an error, leaves outList untouched and
        // returns false.
        LOG.error("Can not process this type record");
        return false;
    }

    /**
     * Get parameters of the Steps
     *
     * @return
     */
    public Map<TransParametersKey, Object> getStepInfo() {
        // Returns the same map the step fills, not a copy, so changes by the caller are seen by
        // the step.
        return stepInfoItems;
    }

    /**
     * Stays UNKNOWN until setStepType is called; toString prints whatever value is current.
     */
    private StepType stepType = StepType.UNKNOWN;
    private String stepName;

    public StepType getStepType() {
        return stepType;
    }

    public void setStepType(StepType stepType) {
        this.stepType = stepType;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepName() {
        return stepName;
    }

    @Override
    public String toString() {
        StringBuffer strb = new StringBuffer();
        // Produces text such as "SqoopStep[csv1 CSV_INPUT]"; an unset name appears as "null".
        strb.append("SqoopStep[").append(stepName).append(" ").append(stepType).append("]");
        return strb.toString();
    }

    /**
     * Clears the list, then appends size entries that all refer to the same initItem object; a
     * size of zero or less leaves the list empty.
     */
    public static void initList(List<Object> initList, int size, Object initItem) {
        initList.clear();
        for (int index = 0; index < size; index++) {
            initList.add(index, initItem);
        }
    }

    /**
     * Must run before the field is put into fieldMap, or the field would clash with its own entry;
     * names are compared as exact map keys.
     */
    public static void checkFieldName(SqoopField field, Map<String, SqoopField> fieldMap, String stepName) {
        if (fieldMap.containsKey(field.getName())) {
            throw new SqoopException(StepError.REPEATED_FIELD_NAME, LanguageError.ERROR_230.getMessage() + " "
                    + stepName + LanguageError.ERROR_231.getMessage() + " " + field.getName());
        }
    }

    /**
     * Linear scan over fields already accepted, so call it before adding the new field; two fields
     * with equal positions, such as both 3, throw REPEATED_FIELD_POSITION.
     */
    public static void checkFieldPos(SqoopField field, List<SqoopField> fields, String stepName) {
        for (SqoopField oldField : fields) {
            if (field.getPosition().equals(oldField.getPosition())) {
                throw new SqoopException(StepError.REPEATED_FIELD_POSITION,
                        LanguageError.ERROR_230.getMessage() + " " + stepName + LanguageError.ERROR_232.getMessage()
                                + " " + field.getName() + LanguageError.ERROR_233.getMessage()
                                + oldField.getName() + LanguageError.COMMON_006.getMessage());
            }
        }
    }

    /**
     * Date and time fields are checked only when the JSON carries a date_format key, and then the
     * trimmed format must not be blank. CHAR fields need a length above zero, FT_UNKNOWN always
     * throws, and other types pass.
     */
    public static void checkFieldValue(SqoopField sqField, JSONObject jsField, String stepName) {
        switch (sqField.getType()) {
        case FT_DATE:
        case FT_TIME:
            if (jsField.containsKey(JSON_KEY_FIELD_DATE_FORMAT)) {
                String dateFmt = StringUtils.trim(sqField.getDateFormat());
                if (StringUtils.isBlank(dateFmt)) {
                    throw new SqoopException(StepError.NO_DATE_FORMAT,
                            LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                                    + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName());
                }
            }
            break;
        case FT_CHAR:
            if (sqField.getLength() <= 0) {
                throw new SqoopException(StepError.INVALID_CHAR_LENGTH,
                        LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                                + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName());
            }
            break;
        case FT_UNKNOWN:
            throw new SqoopException(StepError.INVALID_FIELD_TYPE,
                    LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                            + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName());
        default:
            break;
        }
    }

    /**
     * Hive variant: CHAR and VARCHAR lengths must be above zero, FT_UNKNOWN throws, and date and
     * time formats are not checked here.
     */
    public static void checkFieldValueForHive(SqoopField sqField, JSONObject jsField, String stepName,
            String storageFormat) {
        switch (sqField.getType()) {
        case FT_CHAR:
            Preconditions.checkArgument(sqField.getLength() > 0, StepError.INVALID_CHAR_LENGTH,
                    LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                            + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName());
            break;
        case FT_UNKNOWN:
            throw new SqoopException(StepError.INVALID_FIELD_TYPE,
                    LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                            + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName());
        case FT_VARCHAR:
            Preconditions.checkArgument(sqField.getLength() > 0, StepError.INVALID_VARCHAR_LENGTH,
                    LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                            + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName());
            break;
        case FT_DECIMAL:
            String decimalFormat = sqField.getDecimalFormat();
            // ORC storage, matched case-insensitively so "orc" counts too, requires a decimal
            // format; other formats may leave it blank, which ends the check early.
            if (StringUtils.equalsIgnoreCase(storageFormat, "ORC")) {
                if (StringUtils.isBlank(decimalFormat)) {
                    throw new SqoopException(StepError.INVALID_VALUE,
                            LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                                    + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName() + ". "
                                    + StepError.NULL_DECIMAL_FORMAT.getMessage() + " ");
                }
            } else {
                if (StringUtils.isBlank(decimalFormat)) {
                    return;
                }
            }
            // Format is "precision,scale". "10,2" passes since 10 > 2; "10" fails here for lack of
            // a comma.
            Preconditions.checkArgument(StringUtils.contains(decimalFormat, ","),
                    StepError.NUMBER_FORMAT_CONVERT_ERROR, LanguageError.PRECONDITIONS_044.getMessage() + " "
                            + stepName + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName());
            // split drops trailing empty parts, so "10," yields one part and fails the count
            // check, as does "10,2,1" with three.
            String[] precisionScale = decimalFormat.split(",");
            Preconditions.checkArgument(precisionScale.length == 2, StepError.INVALID_DECIMAL_FORMAT,
                    LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                            + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName());
            int precision = 0;
            int scale = 0;
            boolean precisionAboveScale;
            try {
                // parseInt does not trim, so "10, 2" throws NumberFormatException and becomes
                // NUMBER_FORMAT_CONVERT_ERROR, as does "a,2".
                precision = Integer.parseInt(precisionScale[0]);
                scale = Integer.parseInt(precisionScale[1]);
                precisionAboveScale = precision > scale;
            } catch (NumberFormatException e) {
                throw new SqoopException(StepError.NUMBER_FORMAT_CONVERT_ERROR,
                        LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                                + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName());
            }
            // Precision must be strictly greater than scale: "5,5" is rejected while "6,5" passes.
            Preconditions.checkArgument(precisionAboveScale, StepError.INVALID_DECIMAL_FORMAT,
                    scale + " " + LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                            + LanguageError.PRECONDITIONS_045.getMessage() + " " + sqField.getName());
            break;
        default:
            break;
        }
    }

    public static String parseStepName(JSONObject json) {
        // The name is trimmed before the blank check, so "  " is rejected and " step1 " is
        // returned as "step1".
        String stepName = (String) json.get(JSON_KEY_STEP_NAME);
        stepName = StringUtils.trim(stepName);
        if (StringUtils.isBlank(stepName)) {
            throw new SqoopException(StepError.NO_STEP_NAME);
        }
        return stepName;
    }

    public static String parseDelimiter(JSONObject json, String stepName) {
        // A missing or empty value gives null; otherwise Java escapes are unescaped, so the text
        // backslash-t becomes a tab character.
        String delimiter = (String) json.get(JSON_KEY_DELIMITER);
        if (StringUtils.isEmpty(delimiter)){
            return null;
        }
        return StringEscapeUtils.unescapeJava(delimiter);
    }

    public static String parseLineDelimiter(JSONObject json, String stepName) {
        // Same handling as parseDelimiter, but for the line_delimiter key.
        String delimiter = (String) json.get(JSON_KEY_LINE_DELIMITER);
        if (StringUtils.isEmpty(delimiter)){
            return null;
        }
        return StringEscapeUtils.unescapeJava(delimiter);
    }

    public static String parseDelimiterWithNull(JSONObject json, String stepName) {
        // Same as parseDelimiter except a missing or empty value gives an empty string instead of
        // null.
        String delimiter = (String) json.get(JSON_KEY_DELIMITER);
        if (StringUtils.isEmpty(delimiter)){
            return "";
        }
        return StringEscapeUtils.unescapeJava(delimiter);
    }

    public static JSONArray parseFields(JSONObject json, String stepName) {
        Object obj = json.get(JSON_KEY_STEP_FIELDS);
        // When the value is not a JSONArray it is treated as text, and a missing or empty value is
        // rejected as having no fields.
        if (! (obj instanceof JSONArray)) {
            String fieldsText = (String)obj;
            if (fieldsText == null || StringUtil.isEmpty(fieldsText)) {
                throw new SqoopException(StepError.NO_FIELD_ATTRIBUTES,
                        LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName);
            }
        }
        JSONArray fields = (JSONArray) json.get(JSON_KEY_STEP_FIELDS);
        // An array with no entries is rejected as well, so callers always get at least one field.
        if (fields == null || fields.size() == 0) {
            throw new SqoopException(StepError.NO_FIELD_ATTRIBUTES,
                    LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName);
        }
        return fields;
    }

    /**
     * Lenient form of parseFields: where that method throws, this logs a warning and returns a new
     * empty array, so callers can loop without a null check.
     */
    public static JSONArray parseFieldsWithoutException(JSONObject json, String stepName) {
        Object obj = json.get(JSON_KEY_STEP_FIELDS);
        if (! (obj instanceof JSONArray)) {
            String fieldsText = (String)obj;
            if (fieldsText == null || StringUtil.isEmpty(fieldsText)) {
                LOG.warn("Step: {}, no fields !", stepName);
                return  new JSONArray();
            }
        }
        JSONArray fields = (JSONArray) json.get(JSON_KEY_STEP_FIELDS);
        if (fields == null || fields.size() == 0) {
            LOG.warn("Step: {}, no fields !", stepName);
            return  new JSONArray();
        }
        return fields;
    }

    public static String parseFieldName(JSONObject json, String stepName) {
        // Trimmed before the blank check; a missing or blank field_name throws NOT_SET_FIELD_NAME.
        String fieldName = (String) json.get(JSON_KEY_FIELD_NAME);
        fieldName = StringUtils.trim(fieldName);
        if (StringUtils.isBlank(fieldName)) {
            throw new SqoopException(StepError.NOT_SET_FIELD_NAME,
                    LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName);
        }
        return fieldName;
    }

    /**
     * Get Position of the Field
     * @param json
     * @param stepName
     * @param fieldName
     * @return
     */
    public static Long parseFieldPos(JSONObject json, String stepName, String fieldName) {
        // The JSON value must be a Long; missing, zero or negative positions throw, so positions
        // start at 1.
        Long position = (Long) json.get(JSON_KEY_FIELD_POSITION);
        if (position == null || position.intValue() <= 0) {
            throw new SqoopException(StepError.INVALID_POSITION,
                    LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName
                            + LanguageError.PRECONDITIONS_045.getMessage() + " " + fieldName);
        }
        return position;
    }

    /**
     * Connect the Records with the Delimiter
     * @param input
     * @param delimiter
     */
    public static String joinToLineRecord(Object[] input, String delimiter){
		// Null elements become empty text, for example ["a", null, "c"] with "," gives "a,,c"; a
		// null array gives null.
		return StringUtils.join(input,delimiter);
    }

    public static String joinToLineRecord(List<Object> input, String delimiter){
        return StringUtils.join(input,delimiter);
    }

    /**
     * Parse Hive File Storage Format
     * @param json
     * @return
     */
    public static String parseHiveFileStorageFormat(JSONObject json ) {
        // The value is trimmed, passed through processLogInject before logging, and rejected when
        // blank.
        String hiveFileStorageFormat = StringUtils.trim((String) json.get(JSON_KEY_HIVE_FILE_STORAGE_FORMAT));
        LOG.info("hiveFileStorageFormat:{}", StringProcessing.processLogInject(hiveFileStorageFormat));
        if (StringUtils.isBlank(hiveFileStorageFormat)) {
            throw new SqoopException(StepError.NO_HIVE_DATA_STORAGE_TYPE);
        }
        return hiveFileStorageFormat;
    }

    public static String parseHiveFileCompressionFormat(JSONObject json ) {
        // Same pattern as the storage format, for the compression format key.
        String hiveFileCompressionFormat = StringUtils.trim((String) json.get(JSON_KEY_HIVE_FILE_COMPRESSION_FORMAT));
        LOG.info("hiveFileCompressionFormat:{}", StringProcessing.processLogInject(hiveFileCompressionFormat));
        if (StringUtils.isBlank(hiveFileCompressionFormat)) {
            throw new SqoopException(StepError.NO_HIVE_FILE_COMPRESSION_FORMAT);
        }
        return hiveFileCompressionFormat;
    }

    public static String parseHiveBytesHandle(JSONObject json) {
        // Returns the fixed value "PHOENIX" without reading json.
        String hiveBytesHandle = "PHOENIX";
        LOG.debug("hiveFileCompressionFormat:{}", hiveBytesHandle);
        if (StringUtils.isBlank(hiveBytesHandle)) {
            throw new SqoopException(StepError.NO_FIELD_ATTRIBUTES);
        }
        return hiveBytesHandle;
    }

    public static String parseHiveORCFileVersion(JSONObject json ) {
        // Same trim, log and blank check as the other Hive parsers, for the ORC file version key.
        String hiveOrcFileVersion = StringUtils.trim((String) json.get(JSON_KEY_HIVE_ORC_FILE_VERSION));
        LOG.info("hivOrceFileVersion:{}", StringProcessing.processLogInject(hiveOrcFileVersion));
        if (StringUtils.isBlank(hiveOrcFileVersion)) {
            throw new SqoopException(StepError.NO_HIVE_ORC_FILE_VERSION);
        }
        return hiveOrcFileVersion;
    }

    public static Object[] splitString(String input, String delimiter){
        // Splits on the whole delimiter string and keeps empty tokens: "a,,b" with "," gives ["a",
        // "", "b"], and "a||b" with "||" gives ["a", "b"].
        return StringUtils.splitByWholeSeparatorPreserveAllTokens(input,delimiter);
    }

    public static List<Object> splitString(String input, List<Object> output, String delimiter){
        // Appends to the given list, keeping its existing entries, or to a new list when none is
        // passed; the list filled is returned.
        List<Object> outList = output;
        if (outList == null) {
            outList = new ArrayList<Object>();
        }
        String[] fields = StringUtils.splitByWholeSeparatorPreserveAllTokens(input, delimiter);
        outList.addAll(Arrays.asList(fields));
        return outList;
    }

    public static String parseIsNullType(JSONObject json) {
        // Reads the type key and trims it with no validation; a missing key returns null.
        String isNullType = (String) json.get(JSON_KEY_FIELD_TYPE);
        isNullType = StringUtils.trim(isNullType);
        return isNullType;
    }
}
