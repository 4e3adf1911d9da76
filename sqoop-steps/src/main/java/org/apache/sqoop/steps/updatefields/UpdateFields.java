/*
 * Changes one column of each row by applying an operator and a constant taken from the step JSON.
 * A FilterRows step, configured from the same JSON, runs first; a true result from it skips the
 * update. initialize resolves the column name against the shared field map and reads the operator
 * and value. It rejects combinations the column type can't take: a numeric column needs a value
 * that parses as a double, and a string column can't use SUBTRACT. process converts the column
 * value, applies SqoopField.updateFieldValue, and writes the result into output at the column's
 * 1-based position.
 */
package org.apache.sqoop.steps.updatefields;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.CommonError;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.language.LanguageError;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.step.UpdateOperator;
import org.apache.sqoop.steps.filterrows.FilterRows;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFields extends SqoopStep<List<Object>, Object> {
    private static final Logger LOG = LoggerFactory
            .getLogger(UpdateFields.class);
    /**
     * Initialized from the same step JSON; its process result decides whether the update is
     * skipped for a row.
     */
    private FilterRows filterRows = new FilterRows();

    private static final String JSON_KEY_UPDATE_FIELD = "update_field";
    private static final String JSON_KEY_UPDATE_OPERATOR = "update_operator";
    private static final String JSON_KEY_UPDATE_VALUE = "update_value";

    // json value
    private String updateFieldName = "";
    /**
     * Replaced in initialize by the operator read from update_operator.
     */
    private UpdateOperator updateOperator = UpdateOperator.ADD;
    private String updateValue = "";

    // field map
    private Map<String, SqoopField> fieldMap;

    public UpdateFields() {
        this.setStepType(SqoopStep.StepType.NORMAL);
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public void initialize(Configuration conf, JSONObject stepJson,
            Map<String, SqoopField> fieldMap) {

        this.fieldMap = fieldMap;

        // The filter is set up before this step's own parsing, so the filter's validation errors
        // come first.
        filterRows.initialize(conf, stepJson, fieldMap);

        String stepName = parseStepName(stepJson);

        // parseField already throws for a missing, blank or unknown field name.
        updateFieldName = parseField(stepJson, JSON_KEY_UPDATE_FIELD, stepName);
        if (StringUtils.isBlank(updateFieldName)) {
            throw new SqoopException(StepError.NO_FIELD_ATTRIBUTES,
                    LanguageError.PRECONDITIONS_044.getMessage() + stepName + LanguageError.PRECONDITIONS_045.getMessage() + updateFieldName);
        }

        // Null when update_value is absent. For a numeric column, Double.parseDouble(null) then
        // throws, and the error is reported as INVALID_VALUE below.
        updateValue = parseFieldValue(stepJson, JSON_KEY_UPDATE_VALUE);
        updateOperator = UpdateOperator
                .getOperatorByCode((String) stepJson
                        .get(JSON_KEY_UPDATE_OPERATOR));

        // Not null, because parseField has checked that the map contains this name.
        SqoopField updateField = fieldMap.get(updateFieldName);

        if (!SqoopField.allowUpdateFields(updateField.getType())) {
            throw new SqoopException(CommonError.CONVERT_DATA_TYPE, LanguageError.PRECONDITIONS_044.getMessage() + stepName + LanguageError.PRECONDITIONS_045.getMessage() + updateFieldName);
        }

        if (!SqoopField.isStringType(updateField.getType())) {
            try {
                // This only validates the value; the string is kept and passed to updateFieldValue
                // for each row. Example: "2.5" passes and "abc" is rejected.
                Double.parseDouble(updateValue);
            } catch (Exception e) {
                throw new SqoopException(StepError.INVALID_VALUE, LanguageError.PRECONDITIONS_044.getMessage() + stepName + LanguageError.PRECONDITIONS_045.getMessage() + updateFieldName + LanguageError.PRECONDITIONS_046.getMessage() + updateValue);
            }
        } else {
            // A string column accepts any value but refuses SUBTRACT.
            if (UpdateOperator.SUBTRACT.equals(updateOperator)) {
                throw new SqoopException(CommonError.CONVERT_DATA_TYPE, LanguageError.PRECONDITIONS_044.getMessage() + stepName + LanguageError.PRECONDITIONS_045.getMessage() + updateFieldName + LanguageError.PRECONDITIONS_047.getMessage() + updateOperator.getCode());
            }
        }
    }

    private String parseField(JSONObject stepJson, String fieldKey,
            String stepName) {
        // A missing key and a blank value are reported with different error codes.
        Object value = stepJson.get(fieldKey);
        if (value == null) {
            throw new SqoopException(StepError.NO_FIELD_ATTRIBUTES,
                    LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName);
        }
        String fieldName = StringUtils.trim((String) value);
        if (StringUtils.isBlank(fieldName)) {
            throw new SqoopException(StepError.NOT_SET_FIELD_NAME,
                    LanguageError.PRECONDITIONS_044.getMessage() + " " + stepName);
        }

        if (!fieldMap.containsKey(fieldName)) {
            throw new SqoopException(StepError.NOT_CONTAIN_FIELD, LanguageError.PRECONDITIONS_044.getMessage() + stepName + LanguageError.PRECONDITIONS_045.getMessage() + fieldName);
        }

        return fieldName;
    }

    private String parseFieldValue(JSONObject json, String fieldKey) {
        Object value = json.get(fieldKey);
        if (value == null) {
            return null;
        }

        return StringUtils.trim((String) value);
    }

    @Override
    public boolean process(List<Object> input,
            List<Object> output, Map<TransParametersKey, Object> tranParameters) {
        try {
            // A true result from the embedded filter ends processing with success and leaves this
            // row's column unchanged.
            if (filterRows.process(input, output, tranParameters)) {
                return true;
            }

            SqoopField field = fieldMap.get(updateFieldName);
            Long position = field.getPosition();

            // The position is 1-based: position 4 needs 4 elements and reads index 3.
            if (input.size() < position.intValue()) {
                LOG.error("Input have no enough columns, processing position: {}, total columns: {}",
                    position.intValue(), input.size());
                return false;
            }

            Object val = SqoopField.convertToObject(field,
                    input.get(position.intValue() - 1));
            Object retVal = SqoopField.updateFieldValue(field, val,
                    updateOperator, updateValue);
            // List.set replaces an existing element, so output must already hold at least position
            // elements here. If it doesn't, the exception is caught below and the row fails.
            output.set(position.intValue() - 1, retVal);

            return true;
        } catch (Exception e) {
            LOG.error("Failed to update field: {}", e.getMessage());
        }

        return false;
    }
}
