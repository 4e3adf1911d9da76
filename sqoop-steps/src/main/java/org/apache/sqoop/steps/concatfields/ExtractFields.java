/*
 * Splits one existing text field by a delimiter and appends chosen pieces as new VARCHAR fields.
 * initialize requires cold_field to name a field already in the shared field map and reads the
 * delimiter. For each configured entry it records a 1-based piece number and registers a new field
 * at the next position. process copies the input row and converts the source value to a string. It
 * splits that string on the whole delimiter, keeping empty pieces, and appends the selected pieces
 * in configuration order.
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

public final class ExtractFields extends SqoopStep<List<Object>, Object> {

  private static final Logger LOG = LoggerFactory.getLogger(ExtractFields.class);

  private static final String JSON_KEY_COLD_FIELD = "cold_field";

  private Map<String, SqoopField> fieldMap;
  private String coldFieldName = "";
  private String delimiter = "";
  /**
   * 1-based piece numbers in configuration order; the same piece can be chosen more than once.
   */
  private List<Integer> extractFields = new ArrayList<Integer>();

  public String getVersion() {
    return "2";
  }

  public ExtractFields() {
    setStepType(SqoopStep.StepType.NORMAL);
  }

  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    this.fieldMap = fieldMap;

    String stepName = parseStepName(stepJson);

    this.coldFieldName = parseColdField(stepJson, fieldMap, stepName);

    this.delimiter = parseDelimiter(stepJson, stepName);

    JSONArray fieldsObj = parseFields(stepJson, stepName);
    JSONObject field = null;
    String fieldName = null;
    Long position = null;

    for (int i = 0; i < fieldsObj.size(); ++i) {
      field = (JSONObject) fieldsObj.get(i);
      fieldName = parseFieldName(field, stepName);

      position = parseFieldPos(field, stepName, fieldName);
      extractFields.add(position.intValue());

      SqoopField newField = new SqoopField();
      newField.setName(fieldName);
      // Size plus one, so the new fields follow the existing ones in the same order that process
      // appends the pieces.
      newField.setPosition(Long.valueOf(fieldMap.size()) + 1);
      newField.setType(SqoopField.FieldType.FT_VARCHAR);

      checkFieldName(newField, fieldMap, stepName);

      fieldMap.put(fieldName, newField);
    }
  }

  private static String parseColdField(JSONObject json, Map<String, SqoopField> fieldMap, String stepName) {
    String coldFieldName = (String) json.get(JSON_KEY_COLD_FIELD);
    coldFieldName = StringUtils.trim(coldFieldName);
    if (StringUtils.isBlank(coldFieldName)) {
      throw new SqoopException(StepError.NOT_SET_COLD_FIELD_NAME, "Step: " + stepName);
    }
    // Unlike ConcatFields, the source field here must already exist.
    if (!fieldMap.containsKey(coldFieldName)) {
      throw new SqoopException(StepError.NOT_CONTAIN_FIELD, "Step: " + stepName + ", field: " + coldFieldName);
    }

    return coldFieldName;
  }

  @Override
  public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
    // remain the old fields
    output.addAll(input);

    SqoopField coldField = fieldMap.get(coldFieldName);

    // List.get throws IndexOutOfBoundsException if the row is shorter than the source position,
    // instead of returning false.
    Object obj = input.get(coldField.getPosition().intValue() - 1);

    String fieldValue = null;
    try {
      fieldValue = SqoopField.convertToString(coldField, obj);
    } catch (Exception e) {
      LOG.error("Field convert to string failed: {}", coldField);
      LOG.error("Convert to string, catch an exception:");
      return false;
    }

    if (fieldValue == null) {
      LOG.error("Extract cold field for string failed: {}");
      return false;
    }
    // The whole delimiter string is the separator and adjacent separators keep an empty piece, so
    // "a,,b" split by "," gives "a", "" and "b"; an empty source string gives no pieces.
    String[] splittedFields = StringUtils.splitByWholeSeparatorPreserveAllTokens(fieldValue, this.delimiter);
    int size = splittedFields.length;
    if (size == 0) {
      LOG.error("Splitting get noting, split by [{}].", this.delimiter);
      return false;
    }

    for (Integer integer : extractFields) {
      int pos = integer.intValue();
      // With 3 pieces, piece 3 is valid and piece 4 fails the row.
      if (pos > size) {
        LOG.error("Position exceeds splitted field size, pos={}, splitted size={}, split by [{}]", pos, size, this.delimiter);
        return false;
      }
      output.add(splittedFields[pos - 1]);
    }

    return true;
  }

}
