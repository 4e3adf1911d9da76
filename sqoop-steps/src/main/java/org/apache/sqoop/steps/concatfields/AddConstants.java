/*
 * Appends fixed constant values to every row. initialize reads each configured field's type, date
 * format, length and constant text. It registers the field in the shared field map at the next
 * free position and converts the text once into a typed value. process copies the input row and
 * then appends these precomputed values in configuration order. Because initialize changes the
 * shared fieldMap, later steps see the constants as new fields placed after the existing ones.
 */
package org.apache.sqoop.steps.concatfields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

public class AddConstants extends SqoopStep<List<Object>, Object> {

  private static final Logger LOG = LoggerFactory
      .getLogger(AddConstants.class);

  /**
   * JSON key that holds the constant's text, spelled exactly as the configuration uses it.
   */
  private static final String JSON_KEY_CONSTANTS_VALUE = "contants_value";

  Map<String, SqoopField> fieldMap;

  /**
   * Pairs a field definition with its value, converted once in the constructor; a conversion error
   * escapes from the constructor.
   */
  private class ContantsField {
    String fieldName;
    SqoopField sqoopField;
    Object fieldObj;

    ContantsField(SqoopField sqoopField, String fieldValue) {
      this.fieldName = sqoopField.getName();
      this.sqoopField = sqoopField;
      this.fieldObj = SqoopField.convertToObject(sqoopField, fieldValue);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("ContantsField:").append("[").append(this.fieldName)
          .append(", Type:").append(this.sqoopField.getType())
          .append(", Format:").append(this.sqoopField.getDateFormat())
          .append(", Length:").append(this.sqoopField.getLength())
          .append("]");
      return sb.toString();
    }
  }

  /**
   * Keeps configuration order, which matches the positions assigned in initialize.
   */
  List<ContantsField> constansList = new ArrayList<ContantsField>();

  public String getVersion() {
    return "1";
  }

  public AddConstants() {
    setStepType(SqoopStep.StepType.NORMAL);
  }

  public void initialize(Configuration conf,
      JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    this.fieldMap = fieldMap;

    String stepName = parseStepName(stepJson);

    JSONArray fieldsObj = parseFields(stepJson, stepName);

    // parse fields
    for (int i = 0; i < fieldsObj.size(); ++i) {
      JSONObject field = (JSONObject) fieldsObj.get(i);

      SqoopField newField = new SqoopField();
      String fieldName = parseFieldName(field, stepName);
      newField.setName(fieldName);

      newField.setType(SqoopField.FieldType.getFieldTypeByCode((String) field.get("type")));
      newField.setDateFormat((String) field.get("date_format"));

      // because of simple json, integer will parse as Long
      Long length = (Long) field.get("length");
      if (length == null) {
        length = Long.valueOf(-1);
      }
      newField.setLength(length);

      // The next free position is size plus one, so a map holding 4 fields gives 5; once a new
      // name is put, the next constant gets 6.
      newField.setPosition(Long.valueOf(fieldMap.size()) + 1);

      checkFieldName(newField, fieldMap, stepName);

      checkFieldValue(newField, field, stepName);

      // The field is registered before its value is converted, so the map already holds it if
      // conversion then throws.
      fieldMap.put(fieldName, newField);

      String value = (String) field.get(JSON_KEY_CONSTANTS_VALUE);

      ContantsField contantsField = null;
      // Any conversion exception is reported as CONSTANTS_VALUE_TYPE_ERROR, naming the raw value
      // and the target type.
      try {
        contantsField = new ContantsField(newField, value);
      } catch (Exception e) {
        throw new SqoopException(StepError.CONSTANTS_VALUE_TYPE_ERROR, value
            + " transfer to " + newField.getType());
      }
      LOG.info("Add a constants field: {}", contantsField);
      constansList.add(contantsField);
    }
  }

  @Override
  public boolean process(List<Object> input, List<Object> output,
      Map<TransParametersKey, Object> transParameters) {
    // The input goes first, so each constant lands at the index matching the position given in
    // initialize.
    output.addAll(input);

    for (ContantsField contants : constansList) {
      // The same converted object is appended to every row.
      output.add(contants.fieldObj);
    }

    return true;
  }
}
