/*
 * Turns each upstream row into a Hive record made of encoded column bytes plus a partition path.
 * initialize reads the storage, compression and byte-handling settings and the declared output
 * fields. It checks each field against the shared field map, orders the fields by position in
 * outputFieldMap and splits off the partition keys. It then writes the column names and types into
 * the Configuration and the per-column type descriptions into stepInfoItems. process later uses
 * the shared map to find each field's input index, encodes the non-partition values in position
 * order and joins the partition values into a name=value/ path.
 */
package org.apache.sqoop.steps.hivetrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.HiveData;
import org.apache.sqoop.etl.io.HiveRecord;
import org.apache.sqoop.etl.io.PData;
import org.apache.sqoop.framework.configuration.HiveFieldDataType;
import org.apache.sqoop.framework.configuration.HiveFileStorageFormat;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.TransParametersKey;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveOutput extends SqoopStep<List<Object>, List<Object>>{

    private static final Logger LOG = LoggerFactory.getLogger(HiveOutput.class);

    /**
     * Shared map from field name to the field registered by an earlier step; process reads only
     * the positions from it, to locate values in the input row.
     */
    private Map<String, SqoopField> fieldMap;

    /**
     * Every output field, keyed by output position; being a TreeMap, it is iterated in ascending
     * position everywhere.
     */
    private Map<Long, SqoopField> outputFieldMap = new TreeMap<>();

    /**
     * Only the non-partition fields, also keyed by position; they become the data columns and
     * drive the type list, the row type string and the parameter JSON.
     */
    private Map<Long, SqoopField> dataFieldMap = new TreeMap<>();

    /**
     * Stored in stepInfoItems only when non-empty.
     */
    private String outputSeperator = null;

    // Default value is CSV
    private String hiveFileStorageFormat = "CSV";

    private String hiveOrcFileVersion = "0.12";
    private String hiveFileCompressionFormat = "NONE";

    boolean hasPartition = false;

    /**
     * Filled only for RC, ORC and PARQUET storage; it stays empty for CSV.
     */
    private String orcRowTypeString = "";


    private List<String> fieldsDataTypeList = new ArrayList<>();

    /**
     * One single-key JSON object per data column, in position order.
     */
    private JSONArray datatypeParamJsonList = new JSONArray();

    private Map<TransParametersKey, Object> parameters = new HashMap<>();

    private String bytesHandle = "PHOENIX";

    /**
     * Partition field names in ascending position; storePartitionInfo pairs them by index with the
     * values that process collects.
     */
    private List<String> partitionNamesList = new ArrayList<>();

    private String hiveExecDefaultPartitionName = "hive.exec.default.partition.name";
    /**
     * Written in place of a null partition value by process, and also saved to stepInfoItems.
     */
    private String hiveExecDefaultPartitionValue = "__HIVE_DEFAULT_PARTITION__";


    @Override
    public String getVersion() {
        return "4";
    }

    public HiveOutput()  {
        setStepType(StepType.HIVE_OUTPUT);
    }

    /**
     * Publishes the parsed settings and the derived type data; the type list is stored as a JSON
     * array string such as ["VARCHAR","DECIMAL"].
     */
    @SuppressWarnings("unchecked")
    private void saveStepInfo() {
        stepInfoItems.put(TransParametersKey.HIVE_FILE_STORAGE_FORMAT, hiveFileStorageFormat);
        stepInfoItems.put(TransParametersKey.HIVE_FILE_COMPRESSION_FORMAT, hiveFileCompressionFormat);
        stepInfoItems.put(TransParametersKey.HIVE_IS_PARTITION, hasPartition);
        stepInfoItems.put(TransParametersKey.HIVE_ORC_ROW_TYPE_STRING, orcRowTypeString);

        stepInfoItems.put(TransParametersKey.HIVE_ORC_FILE_VERSION, hiveOrcFileVersion);

        stepInfoItems.put(TransParametersKey.HIVE_FIELDS_DATATYPE_LIST, JSONArray.toJSONString(fieldsDataTypeList));
        stepInfoItems.put(TransParametersKey.HIVE_DATATYPE_PARAM_JSON, datatypeParamJsonList.toString());
        stepInfoItems.put(TransParametersKey.HIVE_BYTES_HANDLE, bytesHandle);

        if(StringUtils.isNotEmpty(outputSeperator)) {
            stepInfoItems.put(TransParametersKey.OUTPUT_FIELD_DELIMITER, outputSeperator);
        }

        stepInfoItems.put(TransParametersKey.HIVE_EXEC_DEFAULT_PARTITION_NAME, hiveExecDefaultPartitionValue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
        this.fieldMap = fieldMap;

        // parse step name
        String stepName = parseStepName(stepJson);

        // parse output seperator
        outputSeperator = parseDelimiter(stepJson, stepName);


        // parse hive file storage format
        hiveFileStorageFormat = parseHiveFileStorageFormat(stepJson);
        // The ORC version is read only for ORC storage, compared ignoring case; other formats keep
        // the default 0.12.
        if(StringUtils.equalsIgnoreCase(hiveFileStorageFormat, HiveFileStorageFormat.ORC.toString())) {
            hiveOrcFileVersion = parseHiveORCFileVersion(stepJson);
        }

        // parse hive file compression format
        hiveFileCompressionFormat = parseHiveFileCompressionFormat(stepJson);

        bytesHandle = parseHiveBytesHandle(stepJson);
        LOG.debug("bytesHandle:[{}]", bytesHandle);

        JSONArray fields = parseFields(stepJson, stepName);

        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = (JSONObject) fields.get(i);
            String fieldName = parseFieldName(field, stepName);

            // Every output field must already exist in the shared map, because process takes its
            // input position from there.
            if (!fieldMap.containsKey(fieldName)) {
                throw new SqoopException(StepError.NOT_CONTAIN_FIELD, "Step: " + stepName + ", field: " + fieldName);
            }

            SqoopField newField = new SqoopField();
            newField.setName(fieldName);

            Long pos = parseFieldPos(field, stepName, fieldName);
            // Positions must not exceed the field count and must be unique; with three fields,
            // position 4 or a second use of position 2 is rejected.
            if (pos > fields.size() || outputFieldMap.containsKey(pos)) {
                throw new SqoopException(StepError.INVALID_POSITION, "Step: " + stepName + ", field: " + fieldName);
            }
            newField.setPosition(pos);

            newField.setType(SqoopField.FieldType.getFieldTypeByCode((String) field.get("type")));

            Long length = (Long) field.get("length");
            if (length == null) {
                length = -1L;
            }
            newField.setLength(length);
            newField.setDecimalFormat((String) field.get("decimal_format"));

            checkFieldValueForHive(newField, field, stepName, hiveFileStorageFormat);

            // check partition
            boolean isPartitionkey = Boolean.valueOf((String)field.get("is_partitionkey"));

            // partitionNamesList is filled below in position order, the order in which process
            // collects the values that storePartitionInfo pairs with it by index.
            if (isPartitionkey) {
                hasPartition = true;
            } else {
                dataFieldMap.put(pos, newField);
            }
            newField.setIsPartitionkey(isPartitionkey);
            // Partition keys still go into outputFieldMap so that process reads their values; only
            // dataFieldMap leaves them out.
            outputFieldMap.put(pos, newField);
        }

        // names and types of the non-partition columns
        StringBuffer nameBuf = new StringBuffer();
        StringBuffer typeBuf = new StringBuffer();
        // Counts data columns only, so the separating comma is placed correctly even when a
        // partition key sorts first.
        int i = 0;
        for (SqoopField field : outputFieldMap.values()) {
            if (field.getIsPartitionkey()) {
                partitionNamesList.add(field.getName());
                continue;
            }

            if (i > 0) {
                nameBuf.append(",");
                typeBuf.append(",");
            }
            nameBuf.append(field.getName());
            
            String type = field.getType().getCode();
            LOG.info(type + ","+field.getType().name());
            typeBuf.append(type);
            // Character types carry their length, decimals their format. A VARCHAR of length 20 is
            // written as "VARCHAR(20)", a DECIMAL of format "8,2" as "DECIMAL(8,2)".
            if("VARCHAR".equals(type) || "CHAR".equals(type)) {
                typeBuf.append("("+field.getLength()+")");
            } else if ("DECIMAL".equals(type) && StringUtils.isNotBlank(field.getDecimalFormat())) {
                typeBuf.append("(" + field.getDecimalFormat() + ")");
            }
            i++;
        }
        String fieldNames = nameBuf.toString();
        String fieldTypes = typeBuf.toString();
        // Published for later readers as comma lists, e.g. "price,name" and
        // "DECIMAL(8,2),VARCHAR(20)".
        conf.set("step.fieldNames", fieldNames);
        conf.set("step.fieldTypes", fieldTypes);

        LOG.info("outputFieldMap:{}", outputFieldMap);

        // The two type passes fill the list, the JSON and the row type string that saveStepInfo
        // then serializes, so saveStepInfo must come last or it stores empty values.
        generateDataTypeList();

        saveDataTypeParams();

        saveStepInfo();
    }

    private void saveDataTypeParams() {
        // Enum valueOf throws IllegalArgumentException for a name that is not an exact constant; a
        // known format without a branch here fails with a SqoopException.
        switch (HiveFileStorageFormat.valueOf(hiveFileStorageFormat)) {
        case RC:
        case ORC:
        case PARQUET:
            // Besides the struct string, getDataTypeParamInfo appends to datatypeParamJsonList for
            // each column.
            initAndSetOrcRowTypeString(dataFieldMap);
            break;

        case CSV:
            // CSV gets only the parameter JSON, and orcRowTypeString stays empty.
            initAndSetParamJson(dataFieldMap);
            break;

        default:
            throw new SqoopException(StepError.UNSUPPORTED_HIVE_FILE_STORAGE_FORMAT, "hiveFileStorageFormat:" + hiveFileStorageFormat);
        }
        LOG.info("datatypeParamJsonList:{}", datatypeParamJsonList);
    }

    /**
     * Codes come from dataFieldMap, so partition keys are excluded and the order follows position.
     */
    private void generateDataTypeList() {
        for (SqoopField hivefield : dataFieldMap.values()) {
            fieldsDataTypeList.add(hivefield.getType().getCode());
        }
        LOG.info("fieldsDataTypeList:{}", fieldsDataTypeList);
    }

    /**
     * Adds one single-key object per data column: a VARCHAR of length 20 gives {"VARCHAR":20}, and
     * a type without a length maps to null.
     */
    @SuppressWarnings("unchecked")
    private void initAndSetParamJson(Map<Long, SqoopField> dataFieldMap) {

        Iterator<Long> it = dataFieldMap.keySet().iterator();
        while(it.hasNext())
        {
            JSONObject datatypeParamJson = new JSONObject();

            SqoopField sqoopField = dataFieldMap.get(it.next());
            String fieldDataType = StringUtils.trim(sqoopField.getType().getCode());

            if(StringUtils.equals(fieldDataType, HiveFieldDataType.VARCHAR.name()) || StringUtils.equals(fieldDataType, HiveFieldDataType.CHAR.name())) {
                // A length that was never set arrives here as -1.
                int length = sqoopField.getLength().intValue();
                datatypeParamJson.put(fieldDataType, length);
            } else {
                datatypeParamJson.put(fieldDataType, null);
            }
            datatypeParamJsonList.add(datatypeParamJson);
        }
    }

    /**
     * struct<col1:varchar(10),col2:int,col3:string>
     */
    private void initAndSetOrcRowTypeString(Map<Long, SqoopField> dataFieldMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("struct<");

        int fieldIndex = 0;
        for (SqoopField sqoopField : dataFieldMap.values()) {

            if (fieldIndex != 0) {
                sb.append(",");
            }
            fieldIndex++;

            // Lowercased with a fixed locale, so VARCHAR of length 10 becomes varchar(10) whatever
            // the default locale.
            String fieldTypeString = getDataTypeParamInfo(sqoopField).toLowerCase(Locale.US);

            sb.append(sqoopField.getName()).append(":").append(fieldTypeString);
        }
        sb.append(">");
        orcRowTypeString = sb.toString();

        LOG.info("orcRow typeString:[{}]", orcRowTypeString);
    }

    /**
     * Returns the Hive type text for one column and appends one parameter object for it to
     * datatypeParamJsonList, so each call adds an entry. CHAR and VARCHAR carry their length and
     * DECIMAL its format, e.g. format "8,2" gives DECIMAL(8,2). STRING and INTEGER map to string
     * and int.
     */
    @SuppressWarnings("unchecked")
    private String getDataTypeParamInfo(SqoopField sqoopField) {
        JSONObject datatypeParamJson = new JSONObject();
        String fieldDataType = StringUtils.trim(sqoopField.getType().getCode());

        String result = "";
        // A code that is not a HiveFieldDataType constant makes valueOf throw
        // IllegalArgumentException.
        switch (HiveFieldDataType.valueOf(fieldDataType)) {
        case CHAR:
        case VARCHAR:
            int length = sqoopField.getLength().intValue();
            datatypeParamJson.put(fieldDataType, length);
            result = fieldDataType + "(" + length + ")";
            break;

        case DECIMAL:
            datatypeParamJson.put(fieldDataType, sqoopField.getDecimalFormat());
            result = fieldDataType + "(" + sqoopField.getDecimalFormat() + ")";
            break;

        case DATE:
            String date_dateFormat = sqoopField.getDateFormat();
            // DATE and TIMESTAMP return the bare type name; the format goes only into the JSON,
            // with a default pattern when none was set.
            datatypeParamJson.put(fieldDataType, (date_dateFormat == null ? "yyyy-MM-dd" : date_dateFormat));
            result = fieldDataType;
            break;

        case TIMESTAMP:
            String timestamp_dateFormat = sqoopField.getDateFormat();
            datatypeParamJson.put(fieldDataType, (timestamp_dateFormat == null ? "yyyy-MM-dd HH:mm:ss" : timestamp_dateFormat));
            result = fieldDataType;
            break;

        case STRING:
            datatypeParamJson.put("string", null);
            result = "string";
            break;

        case INTEGER:
            datatypeParamJson.put("int", null);
            result = "int";
            break;

        default:
            datatypeParamJson.put(fieldDataType, null);
            result = fieldDataType;
            break;
        }
        datatypeParamJsonList.add(datatypeParamJson);
        return result;
    }

    /**
     * Returns false without adding to output when the input row is too short or a value fails to
     * encode.
     */
    @Override
    public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {

        List<String> partitionkeyList = new ArrayList<>();

        List<Object> struct = new ArrayList<>();
        for (SqoopField outField : outputFieldMap.values()) {
            String fieldName = outField.getName();
            // The input index comes from the shared map's position, not from this step's output
            // position; position 1 reads input.get(0).
            Long oldPos = fieldMap.get(fieldName).getPosition();
            // For example, a field registered at position 5 against a 4-element row stops
            // processing here.
            if (input.size() < oldPos.intValue()) {
                LOG.error("Input have no enough columns, processing position: {}, total columns: {}", oldPos.intValue(), input.size());
                return false;
            }
            Object inObj = input.get(oldPos.intValue() - 1);

            if(outField.getIsPartitionkey()) {
                if (inObj == null) {
                    LOG.info("hiveExecDefaultPartitionValue:[{}]", hiveExecDefaultPartitionValue);

                    // use parameter replace null-string
                    partitionkeyList.add(hiveExecDefaultPartitionValue);
                } else {
                    String partitionkey = SqoopField.convertToString(outField, inObj);
                    partitionkeyList.add(partitionkey);
                }
            } else {
                try {
                    // Data values are encoded in ascending output position, which fixes the column
                    // order of the stored row.
                    byte[] valueBytes = SqoopField.encodePhoenixField(outField, inObj, false);
                    struct.add(valueBytes);
                } catch (Exception e) {
                    LOG.error("Field convert catch an exception", e);
                    return false;
                }
            }
        }

        HiveRecord record = new HiveRecord();
        PData pdata = new PData();
        HiveData hiveData = new HiveData();

        // Throws if the collected values and the partition names differ in count.
        storePartitionInfo(partitionkeyList, pdata);

        hiveData.setContent(struct.toArray());

        record.setpData(pdata);
        record.setHiveData(hiveData);

        output.add(record);

        return true;
    }

    /**
     * Joins names and values by index into a path with a trailing slash: names p1 and p2 with
     * values x and y give "p1=x/p2=y/". With no partitions the content is empty.
     */
    private void storePartitionInfo(List<String> partitionkeyList, PData pdata) {
        if(partitionNamesList.size() != partitionkeyList.size()) {
            throw new SqoopException(StepError.NOT_ENOUGH_PARTITON_NAMES_AND_VALUES, "partitionNamesList.size():" + partitionNamesList.size() + " ; partitionkeyList.size()" + partitionkeyList.size());
        }
        StringBuilder sb = new StringBuilder();
        for (int pt = 0; pt < partitionkeyList.size(); pt++) {
            sb.append(partitionNamesList.get(pt))
                    .append("=")
                    .append(partitionkeyList.get(pt))
                    .append("/");
        }
        pdata.setContent(sb.toString());
    }

    public String getOrcRowTypeString() {
        return orcRowTypeString;
    }

    public void setOrcRowTypeString(String orcRowTypeString) {
        this.orcRowTypeString = orcRowTypeString;
    }

    public String getHiveExecDefaultPartitionValue() {
        return hiveExecDefaultPartitionValue;
    }

    /**
     * Changing this after initialize affects how process replaces null partition values, but not
     * the value already saved in stepInfoItems.
     */
    public void setHiveExecDefaultPartitionValue(String hiveExecDefaultPartitionValue) {
        this.hiveExecDefaultPartitionValue = hiveExecDefaultPartitionValue;
    }
}
