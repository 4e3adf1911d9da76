/*
 * Joins several existing fields into one new text field appended to each row. initialize reads an
 * optional delimiter and checks that every listed field exists in the shared field map, recording
 * their names in order. It then registers the new field named by cold_field as VARCHAR at the next
 * position. process copies the input row and converts each listed field's value to a string,
 * reading it by its 1-based position. It joins the strings with the delimiter and appends the
 * result as the last value.
 */
package org.apache.sqoop.steps.concatfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.TransParametersKey;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConcatFields extends SqoopStep<List<Object>, Object> {

  private static final Logger LOG = LoggerFactory.getLogger(ConcatFields.class);

  private static final String JSON_KEY_COLD_FIELD = "cold_field";

  private Map<String, SqoopField> fieldMap;
  private String delimiter = "";
  /**
   * Source field names in configuration order; a name listed twice is joined twice.
   */
  private List<String> mergedFields = new ArrayList<String>();

  public String getVersion() {
    return "2";
  }

  public ConcatFields() {
    setStepType(SqoopStep.StepType.NORMAL);
  }

  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    this.fieldMap = fieldMap;

    String stepName = parseStepName(stepJson);

    delimiter = parseDelimiterWithNull(stepJson, stepName);

    JSONArray fieldsObj = parseFields(stepJson, stepName);
    JSONObject field = null;
    String fieldName = null;

    for (int i = 0; i < fieldsObj.size(); ++i) {
      field = (JSONObject) fieldsObj.get(i);

      fieldName = parseFieldName(field, stepName);
      if (!fieldMap.containsKey(fieldName)) {
        throw new SqoopException(StepError.NOT_CONTAIN_FIELD, "Step: " + stepName + ", field: " + fieldName);
      }

      mergedFields.add(fieldName);
    }

    // The target field must be new: a blank name or one already in the map aborts initialization.
    String coldFieldName = parseColdField(stepJson, fieldMap, stepName);
    SqoopField newField = new SqoopField();
    newField.setName(coldFieldName);
    // Size plus one is where process appends the joined value when the row holds one value per
    // earlier field.
    newField.setPosition(Long.valueOf(fieldMap.size()) + 1);
    newField.setType(SqoopField.FieldType.FT_VARCHAR);
    fieldMap.put(coldFieldName, newField);
  }

  private static String parseColdField(JSONObject json, Map<String, SqoopField> fieldMap, String stepName) {
    String coldFieldName = (String) json.get(JSON_KEY_COLD_FIELD);
    // Trimming comes before the checks, so an all-space name is rejected and a name with spaces
    // around it is stored without them.
    coldFieldName = StringUtils.trim(coldFieldName);
    if (StringUtils.isBlank(coldFieldName)) {
      throw new SqoopException(StepError.NOT_SET_COLD_FIELD_NAME, "Step: " + stepName);
    }
    if (fieldMap.containsKey(coldFieldName)) {
      throw new SqoopException(StepError.REPEATED_FIELD_NAME, "Step: " + stepName + ", field: " + coldFieldName);
    }

    return coldFieldName;
  }

  @Override
  public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
    // remain the old fields
    output.addAll(input);

    String newValue = "";
    StringBuilder sb = new StringBuilder();
    SqoopField field = null;
    String fieldName = null;
    String fieldValue = null;

    for (int i = 0; i < mergedFields.size(); i++) {
      fieldName = mergedFields.get(i);

      field = fieldMap.get(fieldName);

      Long position = field.getPosition();

      // A row shorter than a source position makes the step return false after the input values
      // were already copied to output.
      if (input.size() < position.intValue()) {
        LOG.error("Input have no enough columns, processing position: {}, total columns: {}", position.intValue(), input.size());
        return false;
      }

      Object obj = input.get(position.intValue() - 1);
      try {
        fieldValue = SqoopField.convertToString(field, obj);
      } catch (Exception e) {
        LOG.error("Field convert to string failed: {}", field);
        return false;
      }
      // Null values join as empty text, so "a", null and "c" with a comma give "a,,c".
      if (fieldValue == null) {
        fieldValue = "";
      }

      // The delimiter goes only between values: "a" and "b" with "-" give "a-b", and an empty
      // field list gives an empty string.
      if (i < mergedFields.size() - 1) {
        sb.append(fieldValue + this.delimiter);
      } else {
        sb.append(fieldValue);
      }
    }

    newValue = sb.toString();
    output.add(newValue);

    return true;
  }

}
