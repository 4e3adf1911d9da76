/*
 * Maps field values produced by earlier steps onto output columns as strings. initialize keeps the
 * shared fieldMap and publishes delimiters only when the step JSON gives them. It builds
 * outputFieldMap keyed by output position, rejecting names missing from fieldMap and positions
 * above the field count or already used. process reads each value at the input position fieldMap
 * holds for the field name and writes its string form at the output position; with no configured
 * fields it copies the input unchanged. Input positions are looked up in fieldMap at processing
 * time, not captured during initialize.
 */
package org.apache.sqoop.steps.csvtrans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopField.FieldType;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.TransParametersKey;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileOutput extends SqoopStep<List<Object>, String> {

    private static final Logger LOG = LoggerFactory.getLogger(FileOutput.class);

    // Parameters
    private Map<String, SqoopField> fieldMap;
    /**
     * Keyed by 1-based output position; each position appears at most once.
     */
    private Map<Long, SqoopField> outputFieldMap = new HashMap<Long, SqoopField>();

    public String getVersion() {
        return "1";
    }

    public FileOutput() {
        setStepType(StepType.FILE_OUTPUT);
    }

    public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {

        this.fieldMap = fieldMap;
        String stepName = parseStepName(stepJson);

        // set delimiter
        setDelimiter(conf, stepJson, stepName);

        // get fields
        JSONArray fields = parseFieldsWithoutException(stepJson, stepName);

        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = (JSONObject) fields.get(i);

            SqoopField newField = new SqoopField();
            String fieldName = parseFieldName(field, stepName);
            if (!fieldMap.containsKey(fieldName)) {
                throw new SqoopException(StepError.NOT_CONTAIN_FIELD, "Step: " + stepName + ", field: " + fieldName);
            }

            newField.setName(fieldName);
            Long pos = parseFieldPos(field, stepName, fieldName);
            // pos must not exceed fields.size()
            // pos should not repeat
            if ((pos > fields.size()) || outputFieldMap.containsKey(pos)) {
                throw new SqoopException(StepError.INVALID_POSITION, "Step: " + stepName + ", field: " + fieldName);
            }
            newField.setPosition(pos);
            // parse and set field type
            newField.setType(FieldType.getFieldTypeByCode((String) field.get("type")));
            Long length = (Long) field.get("length");
            if (null == length) {
                length = -1L; // default length
            }
            newField.setLength(length);
            // The date format comes from the upstream field definition in fieldMap, not from this
            // step's JSON.
            newField.setDateFormat(fieldMap.get(fieldName).getDateFormat());

            outputFieldMap.put(pos, newField);
        }
    }

    private void setDelimiter(Configuration conf, JSONObject stepJson, String stepName) {
        // set field delimiter
        String outputSeperator = parseDelimiter(stepJson, stepName);
        if (StringUtils.isNotEmpty(outputSeperator)) {
            stepInfoItems.put(TransParametersKey.OUTPUT_FIELD_DELIMITER, outputSeperator);
        }

        // set line delimiter
        String lineSeperator = parseLineDelimiter(stepJson, stepName);
        if (StringUtils.isNotEmpty(lineSeperator)) {
            stepInfoItems.put(TransParametersKey.OUTPUT_LINE_DELIMITER, lineSeperator);
        }

        LOG.info("Ouput field delimiter[{}], Line delimiter[{}]", outputSeperator, lineSeperator);
    }

    @Override
    public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
        // If field is empty, get all input as fields.
        if (outputFieldMap == null || outputFieldMap.size() == 0) {
            // Pass-through mode treats a null or empty input row as a failure.
            if (input == null || input.size() == 0) {
                return false;
            } else {
                for (int i = 0; i < input.size(); i++) {
                    output.add(i, input.get(i));
                }
                return true;
            }
        }

        // Presizing with nulls lets set place values by output position regardless of map
        // iteration order.
        initList(output, outputFieldMap.size(), null);
        // process fields
        for (SqoopField field : outputFieldMap.values()) {
            // convert object to string using field type
            String fieldName = field.getName();
            Long newPos = field.getPosition();
            // Example: a field at upstream position 3 and output position 1 takes input.get(2) and
            // writes output slot 0.
            Long oldPos = fieldMap.get(fieldName).getPosition();
            if (input.size() < oldPos.intValue()) {
                LOG.error("Input have no enough columns, processing position: {}, total columns: {}", oldPos.intValue(), input.size());
                return false;
            }
            Object inObj = input.get(oldPos.intValue() - 1);
            try {
                // Values are converted with this step's type and length, so the output form can
                // differ from the upstream field.
                output.set(newPos.intValue() - 1, SqoopField.convertToString(field, inObj));
            } catch (Exception e) {
                LOG.error("Field convert to string failed: {}", field);
                return false;
            }
        }
        return true;
    }
}
