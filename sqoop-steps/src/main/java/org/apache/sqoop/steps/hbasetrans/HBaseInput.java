/*
 * Turns each HBase export record into a list of field values ordered by the positions set in the
 * step JSON. initialize must run first: it reads the table name, table type and fields, maps each
 * family/column to a SqoopField, keeps rowkey fields apart, and publishes the non-rowkey family
 * and column names through stepInfoItems. process rejects records from another table, then fills a
 * list of nulls from the record's column values and then from its rowkey, and appends to the
 * output only if both steps succeed. Phoenix tables get upper-cased column names and may have
 * several rowkey fields, which are cut out of the rowkey bytes one after another; other tables
 * allow at most one rowkey field, which receives the whole rowkey.
 */
package org.apache.sqoop.steps.hbasetrans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.HBaseColumnBean;
import org.apache.sqoop.etl.io.HBaseExportRecord;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.TransParametersKey;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseInput extends SqoopStep<HBaseExportRecord, List<Object>> {
    private static final Logger LOG = LoggerFactory.getLogger(HBaseInput.class);
    /**
     * Appended by appendFamily when a phoenix step selects no non-rowkey column, so the family and
     * column lists are never empty for phoenix tables.
     */
    private static final String DEFAULT_PHOENIX_FAMILY = "0";
    private static final String DEFAULT_PHOENIX_COLUMN = "_0";
    /**
     * Byte value used by padChar to fill bytes past the copied length.
     */
    private static final byte SPACE_UTF8 = 32;
    private static final HBaseColumnBean defaultColumn = new HBaseColumnBean(DEFAULT_PHOENIX_FAMILY, DEFAULT_PHOENIX_COLUMN, null);
    /**
     * Filled once by parseInputFields; a record column that has no entry here makes
     * transformColumn fail the whole record.
     */
    private Map<HBaseColumnBean, SqoopField> tableFieldMap = new HashMap<HBaseColumnBean, SqoopField>();
    /**
     * Kept in the order the fields appear in the JSON; for phoenix this order decides how the
     * rowkey bytes are split.
     */
    private List<HBaseColumnBean> rowkeyList = new ArrayList<HBaseColumnBean>();
    private String tableName;
    /**
     * Parallel to columnNamesList: the same index holds the family and column of one non-rowkey
     * field.
     */
    private List<String> familyNamesList = new ArrayList<String>();
    private List<String> columnNamesList = new ArrayList<String>();
    /**
     * Set only by appendFamily; when true, processNormalField ignores the record's column values.
     */
    private boolean onlyExportRowkey = false;
    /**
     * Count of configured fields, which sets the size of every output list; field positions run
     * from 1 to this value.
     */
    private int outputListSize = 0;

    private HBaseTableType tableType = HBaseTableType.normal;

    /**
     * Holds a decoded rowkey value and the number of rowkey bytes it used, including the type's
     * pad length.
     */
    private class TakenObject {
        private Object value;
        private int length;

        TakenObject(Object value, int length) {
            this.value = value;
            this.length = length;
        }
    };

    /**
     * Each name list is wrapped as the single element of an outer list before it is stored.
     */
    private void saveStepInfo() {
        List<List<String>> familiesList = new ArrayList<List<String>>();
        List<List<String>> columnsList = new ArrayList<List<String>>();

        familiesList.add(familyNamesList);
        columnsList.add(columnNamesList);
        this.stepInfoItems.put(TransParametersKey.HBASE_TABLE_NAMES, tableName);
        this.stepInfoItems.put(TransParametersKey.HBASE_FAMILY_LIST, familiesList);
        this.stepInfoItems.put(TransParametersKey.HBASE_COLUMN_LIST, columnsList);
    }

    public String getVersion() {
        return "1.0.0";
    }

    public HBaseInput() {
        super();
        this.setStepType(StepType.HBASE_INPUT);
    }

    /**
     * Reads every field entry, builds its SqoopField, and records it in both tableFieldMap and the
     * caller's fieldMap; tableType must already be set, because it decides whether column names
     * are upper-cased.
     */
    private void parseInputFields(JSONObject stepJson, String timezone, Map<String, SqoopField> fieldMap) {
        String stepName = parseStepName(stepJson);
        JSONArray fields = parseFields(stepJson, stepName);
        JSONObject field;
        for (int i = 0; i < fields.size(); i++) {
            field = (JSONObject)fields.get(i);
            String fieldName = parseFieldName(field, stepName);

            SqoopField sqField = new SqoopField();

            sqField.setName(fieldName);
            checkFieldName(sqField, fieldMap, stepName);

            String familyName = parseFamilyName(field, stepName);
            String columnName = parseColumnName(field, stepName);

            switch (tableType) {
            case phoenix:
                // Phoenix column names are case-insensitive
                columnName = columnName.toUpperCase(Locale.US);
                break;
            default:
                break;
            }

            HBaseColumnBean column = new HBaseColumnBean(familyName, columnName, null);
            // The check runs after upper-casing, so in a phoenix table "a" and "A" count as the
            // same column and throw.
            if (tableFieldMap.containsKey(column)) {
                throw new SqoopException(StepError.REPEATED_COLUMN_NAME, column.toString());
            }

            // Boolean.valueOf on a String yields false for null or for anything other than "true"
            // in any case, so a missing flag means a normal column.
            Boolean isRowkey = Boolean.valueOf((String)field.get("is_rowkey"));

            if (isRowkey) {
                rowkeyList.add(column);
            } else {
                familyNamesList.add(familyName);
                columnNamesList.add(columnName);
            }

            // Position is the 1-based index in the fields array: the third entry gets position 3
            // and fills output slot 2.
            sqField.setPosition((long)i + 1);
            sqField.setIsRowkey(isRowkey);
            sqField.setType(SqoopField.FieldType.getFieldTypeByCode((String)field.get("type")));
            sqField.setTimezone(timezone);

            // json-simple parses whole numbers as Long; a missing length becomes -1.
            Long length = (Long)field.get("length");
            if (length == null) {
                length = -1L;
            }
            sqField.setLength(length);
            sqField.setDateFormat((String) field.get(JSON_KEY_FIELD_DATE_FORMAT));

            checkFieldValue(sqField, field, stepName);
            tableFieldMap.put(column, sqField);
            fieldMap.put(fieldName, sqField);
        }
        LOG.info("Step: {}, is phoenix: {}, fieldsize:{}, fields:{}.", stepName, tableType, fields.size(), tableFieldMap);
        outputListSize = fields.size();
    }

    /**
     * Only phoenix tables are changed; other table types with no non-rowkey column are rejected
     * later by checkFamily.
     */
    private void appendFamily() {

        switch (tableType) {
        case phoenix:
            // Add a default family/column if no non-rowkey column is selected, so that only the rowkey is exported.
            if (familyNamesList.isEmpty()) {
                familyNamesList.add(DEFAULT_PHOENIX_FAMILY);
                columnNamesList.add(DEFAULT_PHOENIX_COLUMN);
                onlyExportRowkey = true;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Phoenix tables may have a composite rowkey made of several fields; any other type fails with
     * more than one.
     */
    private void checkRowkey() {

        // Check rowkey
        if (rowkeyList.size() > 1 && !tableType.equals(HBaseTableType.phoenix)) {
            LOG.error("The table(s) have more than one rowkeys: {}", rowkeyList);
            throw new SqoopException(StepError.MORE_THAN_ONE_ROWKEY, rowkeyList.toString());
        }
    }

    /**
     * For phoenix this never throws, because appendFamily has already filled an empty list.
     */
    private void checkFamily() {
        if (familyNamesList.isEmpty()) {
            LOG.error("Family error. The table has no family.");
            throw new SqoopException(StepError.NOT_SET_FAMILY);
        }
    }

    /**
     * The order of steps matters: the table type is read before the fields, and appendFamily runs
     * before checkFamily so that a phoenix rowkey-only step passes.
     */
    public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {

        String stepName = parseStepName(stepJson);
        tableName = parseTableName(stepJson, stepName);

        String strTableType = (String)stepJson.get("table_type");
        try {
            tableType = HBaseTableType.getTypeByValue(strTableType);

        } catch (SqoopException e) {
            LOG.error("{} get unknown table type: {}", stepName, strTableType);
            throw e;
        }

        // Hadoop's Configuration.get returns null when the key is unset, so every field may get a
        // null timezone.
        String timezone = conf.get("phoenix.date.timeZone");
        parseInputFields(stepJson, timezone, fieldMap);
        appendFamily();
        checkRowkey();
        checkFamily();

        saveStepInfo();
    }

    /**
     * Phoenix values are decoded with the phoenix codec; every other table type uses the generic
     * byte conversion.
     */
    private static Object transformValue(SqoopField field, byte[] value, HBaseTableType tableType) {

        Object objValue;

        switch (tableType) {
        case phoenix:
            objValue = SqoopField.decodePhoenixField(field, value, false);
            break;
        default:
            objValue = SqoopField.convertToObject(field, value);
            break;
        }
        return objValue;
    }

    /**
     * Returns false for an unknown column, a position beyond the output list, or a decoding
     * exception; decoding uses the instance table type, while the tableType argument is only
     * logged.
     */
    private boolean transformColumn(String table, HBaseColumnBean colBean, List<Object> output, HBaseTableType tableType) {

        if (!tableFieldMap.containsKey(colBean)) {
            LOG.error("Undefined column: {} on table[{}].", colBean, table);
            return false;
        }

        SqoopField inField = tableFieldMap.get(colBean);
        int position = inField.getPosition().intValue();

        if (outputListSize < position) {
            LOG.error("Input have no enough columns, processing position: {}, total columns: {}", position, outputListSize);
            return false;
        }

        byte[] inputValue = colBean.getValue();
        Object objValue;
        try {
            objValue = transformValue(inField, inputValue, this.tableType);
        } catch (Exception e) {
            LOG.error("Decoding {} field[{}] failed", this.tableType, inField);
            return false;
        }

        LOG.debug("TableType: {} {}, field:{}", this.tableType, tableType, inField.getName());
        output.set(position - 1, objValue);

        return true;
    }

    /**
     * Walks the record's columns in order and stops at the first one that fails; with no columns
     * it succeeds and leaves the list unchanged.
     */
    private boolean processNormalField(HBaseExportRecord input, List<Object> output, HBaseTableType tableType) {

        String table = input.getTableName();

        if (onlyExportRowkey) {
            LOG.debug("{} only to get the rowkey, so skip the column value.", table);
            return true;
        }

        int fieldNum = input.getColumnNum();

        for (int index = 0; index < fieldNum; ++index) {
            HBaseColumnBean colBean = input.getColumn(index);
            if (!transformColumn(table, colBean, output, tableType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the whole rowkey as the value of each rowkey bean; checkRowkey allows at most one
     * such bean for non-phoenix tables.
     */
    private boolean processNormalRowkeyField(HBaseExportRecord input, List<Object> output) {
        String table = input.getTableName();
        byte[] inputValue = input.getRowKey();

        for (HBaseColumnBean rowkeyBean : rowkeyList) {
            rowkeyBean.setValue(inputValue);
            if (!transformColumn(table, rowkeyBean, output, HBaseTableType.normal)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first index at or after offset that holds the byte ch, or -1 when offset is past
     * the end or no byte matches.
     */
    private int byteIndexof(byte[] value, int ch, int offset) {
        if (offset >= value.length) {
            return -1;
        }

        for (int index = offset; index < value.length; index++) {
            if (value[index] == ch)
                return index;
        }
        return -1;
    }

    /**
     * Works out how many bytes the field takes from offset: CUSTOMIZED uses the configured length,
     * FIXED the type's byte length, and VOLATILE reads up to the next zero byte or to the end. For
     * example, with rowkey bytes {0x41,0x42,0x00,0x43} and offset 0, a VOLATILE field takes 2
     * bytes.
     */
    private TakenObject strtokValue(SqoopField field, byte[] value, int offset) {
        int index;
        byte[] subValue = null;
        SqoopField.FieldType fieldType = field.getType();
        int takenLength = 0;
        int leftLen = value.length - offset;

        switch (fieldType.getLenghtType()) {
        case CUSTOMIZED:
            takenLength = field.getLength().intValue();
            break;
        case VOLATILE:
            // Variable-length values end at a zero byte or at the end of the rowkey
            index = byteIndexof(value, 0, offset);
            takenLength = index - offset;
            // No zero byte was found after offset, so the field runs to the end of the rowkey.
            if (takenLength < 0)
                takenLength = leftLen;
            break;
        case FIXED:
            takenLength = fieldType.getByteLen();
            break;
        default:
            LOG.error("Unsupport field type, field: {}", field.getName());
            return null;
        }

        LOG.debug("Rowkey field: {}, offset:{} length:{}, leftLen:{}.", field, offset, takenLength, value.length);

        if (takenLength > leftLen) {
            LOG.error("Field[{}] length[{}] is out of the left length[{}], taken error.", field, takenLength, leftLen);
            return null;
        }
        // Because the padded length equals takenLength, this only copies the slice and adds no
        // space bytes.
        subValue = padChar(value, offset, takenLength, takenLength);

        Object objValue;
        try {
            objValue = transformValue(field, subValue, HBaseTableType.phoenix);
        } catch (Exception e) {
            LOG.error("Decoding {} field[{}] failed", HBaseTableType.phoenix, field);
            LOG.error("Decoding field failed, Exception:");
            return null;
        }

        // Adding the type's pad length moves the caller's next offset past the bytes that follow
        // this value.
        takenLength +=fieldType.getPadCharLen();
        return new TakenObject(objValue, takenLength);
    }

    /**
     * Copies length bytes from offset and fills the rest, up to paddedLength, with spaces;
     * paddedLength must not be less than length.
     */
    private byte[] padChar(byte[] value, int offset, int length, int paddedLength) {

        byte[] key = new byte[paddedLength];

        System.arraycopy(value, offset, key, 0, length);
        Arrays.fill(key, length, paddedLength, SPACE_UTF8);
        return key;

    }

    /**
     * Decodes each rowkey field in turn, moving the offset forward by the bytes each one used; it
     * fails if the rowkey ends before every field has been read.
     */
    private boolean processPhoenixRowkeyField(HBaseExportRecord input, List<Object> output) {

        String table = input.getTableName();
        byte[] inputValue = input.getRowKey();
        LOG.debug("Rowkey info: {}, Length:{}.", inputValue, inputValue.length);
        TakenObject objValue;
        int offset = 0;

        for (HBaseColumnBean rowkeyBean : rowkeyList) {
            if (offset >= inputValue.length) {
                LOG.error("Rowkey offset[{}] is out of the totalLen[{}], The primary key error.", offset, inputValue.length);
                return false;
            }
            if (!tableFieldMap.containsKey(rowkeyBean)) {
                LOG.error("Undefined column: {} on table[{}].", rowkeyBean, table);
                return false;
            }

            SqoopField inField = tableFieldMap.get(rowkeyBean);
            int position = inField.getPosition().intValue();

            if (outputListSize < position) {
                LOG.error("Input have no enough columns for field[{}], processing position: {}, total columns: {}", inField, position, outputListSize);
                return false;
            }

            objValue = strtokValue(inField, inputValue, offset);
            if (objValue == null) {
                LOG.error("Taken rowkey failure for {}, offset:{}.", inField, offset);
                return false;
            }

            // Continuing the strtokValue example, the offset moves from 0 to 2 plus the type's pad
            // length, and the next field starts there.
            output.set(position - 1, objValue.value);
            offset += objValue.length;
        }

        return true;
    }

    /**
     * The choice follows this.tableType; the tableType argument is not read.
     */
    private boolean processRowkeyField(HBaseExportRecord input, List<Object> output, HBaseTableType tableType) {
        switch (this.tableType) {
        case phoenix:
            return processPhoenixRowkeyField(input, output);
        default:
            return processNormalRowkeyField(input, output);
        }
    }

    @Override
    public boolean process(HBaseExportRecord input,
            List<Object> output, Map<TransParametersKey, Object> transParameters) {

        boolean ret = true;
        // Filled with nulls to its full size so that set(position - 1) works; fields the record
        // lacks stay null.
        List<Object> tmpList = new ArrayList<Object>(outputListSize);
        SqoopStep.initList(tmpList, outputListSize, null);

        if (!tableName.equals(input.getTableName())) {
            LOG.error("Table name not match. setName[{}], recordName[{}]", tableName, input.getTableName());
            return false;
        }

        ret = processNormalField(input, tmpList, tableType);
        if (!ret) {
            return false;
        }

        ret = processRowkeyField(input, tmpList, tableType);
        if (!ret) {
            return false;
        }

        // The output is changed only after both stages succeed, so a failed record adds nothing.
        output.addAll(tmpList);
        return ret;
    }

    private static String parseTableName(JSONObject json, String stepName) {
        String tableName = (String)json.get("table");
        tableName = StringUtils.trim(tableName);
        if (StringUtils.isBlank(tableName)) {
            throw new SqoopException(StepError.NOT_SET_TABLE_NAME, "Step: " + stepName);
        }
        return tableName;
    }

    /**
     * The family may be blank or absent only for rowkey fields, and the result is null when the
     * key is missing.
     */
    private static String parseFamilyName(JSONObject json, String stepName) {
        String familyName = (String)json.get("family");
        Boolean isRowkey = Boolean.valueOf((String)json.get("is_rowkey"));

        familyName = StringUtils.trim(familyName);
        if (StringUtils.isBlank(familyName) && !isRowkey) {
            throw new SqoopException(StepError.NOT_SET_FAMILY_NAME, "Step: " + stepName);
        }
        return familyName;
    }

    /**
     * Every field needs a column name, rowkey fields included.
     */
    private static String parseColumnName(JSONObject json, String stepName) {
        String columnName = (String)json.get("column");
        columnName = StringUtils.trim(columnName);
        if (StringUtils.isBlank(columnName)) {
            throw new SqoopException(StepError.NOT_SET_COLUMN_NAME, "Step: " + stepName);
        }
        return columnName;
    }
}
