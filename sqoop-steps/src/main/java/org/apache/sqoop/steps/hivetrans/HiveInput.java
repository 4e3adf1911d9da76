/*
 * Reads rows of a Hive table into the step pipeline. initialize must run first. It records the
 * table, database and filter settings in stepInfoItems and rejects a blank table name. It then
 * registers each declared field in the shared field map with a 1-based position and keeps its own
 * ordered list of those fields. process walks that list for each record, looks each value up by
 * field name, converts it and appends it to the output, so output index i holds the field at
 * position i+1.
 */
package org.apache.sqoop.steps.hivetrans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.HiveExportRecord;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.TransParametersKey;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class HiveInput extends SqoopStep<HiveExportRecord, List<Object>> {

    private static final Logger LOG = Logger.getLogger(HiveInput.class);

    /**
     * Fields in declared order; process emits values in this order, which keeps output indexes in
     * step with the positions written to the shared map.
     */
    private List<SqoopField> originFields = new ArrayList<>();


    public HiveInput()  {
        setStepType(StepType.HIVE_INPUT);
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
        // parse step name
        String stepName = parseStepName(stepJson);
        setStepName(stepName);

        // The name is trimmed before the blank check, so a value of only spaces is rejected like a
        // missing one.
        String tableName = (String) stepJson.get("table");
        tableName = StringUtils.trim(tableName);
        if (StringUtils.isBlank(tableName)) {
            throw new SqoopException(StepError.NOT_SET_TABLE_NAME, "Step: " + stepName);
        }
        stepInfoItems.put(TransParametersKey.HIVE_TABLE_NAME, tableName);

        String databaseName = (String) stepJson.get("database");
        stepInfoItems.put(TransParametersKey.HIVE_DATABASE_NAME, databaseName);

        String filter = (String) stepJson.get("filter");
        stepInfoItems.put(TransParametersKey.HIVE_PARTITION_FITER, filter);

        String partitionFilter = (String) stepJson.get("filter");
        stepInfoItems.put(TransParametersKey.HIVE_PARTITION_FITER, partitionFilter);

        // This one timezone is applied to every input field parsed below.
        String timezone = conf.get("phoenix.date.timeZone");
        parseInputFields(stepJson, timezone, fieldMap);
    }

    @SuppressWarnings("unchecked")
    private void parseInputFields(JSONObject stepJson, String timezone, Map<String, SqoopField> fieldMap) {
        String stepName = parseStepName(stepJson);

        StringBuffer buf = new StringBuffer();

        JSONArray fields = parseFields(stepJson, stepName);

        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = (JSONObject) fields.get(i);

            String fieldName = parseFieldName(field, stepName);

            SqoopField sqField = new SqoopField();
            sqField.setName(fieldName);

            checkFieldName(sqField, fieldMap, stepName);

            // Positions are 1-based: the first JSON field gets 1, the third gets 3.
            sqField.setPosition((long) (i + 1));
            sqField.setType(SqoopField.FieldType.getFieldTypeByCode((String) field.get("type")));
            sqField.setTimezone(timezone);
            // A field without a length is stored with -1.
            Long length = (Long) field.get("length");
            if (length == null) {
                length = -1L;
            }
            sqField.setLength(length);
            sqField.setDateFormat((String) field.get(JSON_KEY_FIELD_DATE_FORMAT));

            checkFieldValue(sqField, field, stepName);

            fieldMap.put(fieldName, sqField);

            originFields.add((SqoopField) sqField.clone());

            // Builds the comma-joined name list, e.g. fields a, b, c give "a,b,c".
            if (i > 0) {
                buf.append(",");
            }
            buf.append(fieldName);
        }
        String fieldNames = buf.toString();
        stepInfoItems.put(TransParametersKey.HIVE_FIELD_NAMES, fieldNames);
    }

    @Override
    public boolean process(HiveExportRecord input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
        for (SqoopField field: originFields) {
            // Values are fetched by name, so the record's own column order does not matter; each
            // value lands at output index position minus one.
            Object value = input.getFieldValue(field.getName());
            Object outObj = SqoopField.convertToObject(field, value);
            output.add(outObj);
        }
        return true;
    }

}
