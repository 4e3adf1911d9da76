/*
 * Maps raw input values into typed fields. initialize reads each configured field's name, source
 * position, type, length and date format. It keeps a copy holding the source position and
 * registers the field in the shared map, renumbered to its place in the configuration. process
 * reads each configured field from its source position, converts it to the declared type and emits
 * the values in configuration order, so output position i matches the renumbered field. With no
 * fields configured the row passes through unchanged.
 */
package org.apache.sqoop.steps.rdbtrans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.TransParametersKey;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DbInput extends SqoopStep<List<Object>, Object> {

  private static final Logger LOG = LoggerFactory.getLogger(DbInput.class);

  private static final String JSON_KEY_FIELD_TYPE = "type";
  private static final String JSON_KEY_FIELD_LENGTH = "length";

  //Origin field names and types for parsing processing string input
  private List<SqoopField> originFields = new ArrayList<SqoopField>();

  public DbInput() {
    setStepType(StepType.DB_INPUT);
  }

  public String getVersion() {
    return "1";
  }

  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    String stepName = parseStepName(stepJson);

    JSONArray fields = parseFieldsWithoutException(stepJson, stepName);
    for (int i=0; i< fields.size(); i++) {
      JSONObject field = (JSONObject) fields.get(i);
      SqoopField newField = new SqoopField();

      String fieldName = parseFieldName(field, stepName);
      newField.setName(fieldName);
      Long pos = parseFieldPos(field, stepName, fieldName);
      newField.setPosition(pos);
      newField.setType(SqoopField.FieldType.getFieldTypeByCode((String)field.get(JSON_KEY_FIELD_TYPE)));
      Long length = (Long)field.get(JSON_KEY_FIELD_LENGTH);
      if (length == null) {
        length = -1l;
      }
      newField.setLength(length);
      newField.setDateFormat((String) field.get(JSON_KEY_FIELD_DATE_FORMAT));

      checkFieldName(newField, fieldMap, stepName);
      checkFieldPos(newField, originFields, stepName);
      checkFieldValue(newField, field, stepName);

      // The clone is taken after the checks and before renumbering, so originFields keeps the
      // source position while the map gets i+1: a field read from source position 5 and listed
      // second in the configuration becomes position 2.
      originFields.add((SqoopField)newField.clone());
      newField.setPosition((long)(i+1));
      fieldMap.put(fieldName, newField);
    }
  }

  @Override
  public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
    if (originFields == null || originFields.size() == 0) {
      for(Object inputObject : input)
        output.add(inputObject);
      return true;
    }

    for (SqoopField field : originFields) {
      String fieldName = field.getName();
      Long oldPos = field.getPosition();
      // Source positions are 1-based; a false return may leave earlier converted values in output.
      if (input.size() < oldPos.intValue()) {
        LOG.error("Input have no enough fields. Field name={}, position={}, total fields={}",
            fieldName, oldPos, input.size());
        return false;
      }

      Object obj = input.get(oldPos.intValue() - 1);
      Object outObj = null;
      try {
        outObj = SqoopField.convertToObject(field, obj);
      } catch (Exception ex) {
        LOG.error("Convert to Object failed");
        return false;
      }

      output.add(outObj);
    }

    return true;
  }
}
