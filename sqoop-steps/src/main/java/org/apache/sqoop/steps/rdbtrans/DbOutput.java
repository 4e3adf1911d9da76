/*
 * Maps named row fields to database columns. initialize resolves each configured field against the
 * shared field map and rejects unknown fields and repeated column names. It stores the output
 * definition keyed by column and publishes the delimiters and the column list as step info.
 * process looks up each field's position in the shared map, reads that value from the row and
 * converts it with the output definition's type and length.
 */
package org.apache.sqoop.steps.rdbtrans;

import java.util.ArrayList;
import java.util.HashMap;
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

public class DbOutput extends SqoopStep<List<Object>, List<List<String>>> {

  private static final Logger LOG = LoggerFactory.getLogger(DbOutput.class);
  private Map<String, SqoopField> fieldMap;
  // key: database column name
  private Map<String, SqoopField> outputMap = new HashMap<>();

  public DbOutput() {
    setStepType(StepType.DB_OUTPUT);
  }

  public String getVersion() {
    return "1.0.0";
  }

  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    this.fieldMap = fieldMap;
    String stepName = parseStepName(stepJson);

    setDelimiter(conf, stepJson, stepName);

    JSONArray fields = parseFieldsWithoutException(stepJson,stepName);
    for (int i=0; i< fields.size(); i++) {
      JSONObject field = (JSONObject) fields.get(i);
      SqoopField newField = new SqoopField();

      String fieldName = parseFieldName(field, stepName);
      // A field name may appear in more than one entry, mapping one field to several columns; only
      // column names must be unique.
      if(!fieldMap.containsKey(fieldName)) {
        throw new SqoopException(StepError.NOT_CONTAIN_FIELD, "Step: " + stepName + ", field: " + fieldName);
      }

      newField.setName(fieldName);
      //assign new position and column name for the schema mapping
      Long pos = (long) (i + 1);
      newField.setPosition(pos);

      String column = (String) field.get("column");
      if(outputMap.containsKey(column)) {
        throw new SqoopException(StepError.REPEATED_COLUMN_NAME, "Step: " + stepName + ", column: " + column);
      }
      newField.setColumnName(column);

      newField.setType(SqoopField.FieldType.getFieldTypeByCode((String)field.get("type")));
      Long length = (Long) field.get("length");
      if (length == null) {
        length = -1l;
      }
      newField.setLength(length);

      outputMap.put(column, newField);
    }
    // RDB_COLUMN_LIST is set after schema mapping
    saveStepInfo();
  }

  private void saveStepInfo() {
    // The single column list is wrapped in an outer list, giving one element for the
    // RDB_COLUMN_LIST entry.
    List<List<String>> columnNamesList = new ArrayList<>();
    List<String> columnList = new ArrayList<>();
    columnNamesList.add(columnList);
    for(SqoopField field : outputMap.values()) {
      columnList.add(field.getColumnName());
    }
    stepInfoItems.put(TransParametersKey.RDB_COLUMN_LIST, columnNamesList);
  }

  private void setDelimiter(Configuration conf, JSONObject stepJson, String stepName) {
    String outputSeperator = parseDelimiter(stepJson, stepName);
    // An empty or missing delimiter leaves no entry in stepInfoItems.
    if (StringUtils.isNotEmpty(outputSeperator)) {
      stepInfoItems.put(TransParametersKey.OUTPUT_FIELD_DELIMITER, outputSeperator);
    }

    String lineSeperator = parseLineDelimiter(stepJson, stepName);
    if (StringUtils.isNotEmpty(lineSeperator)) {
      stepInfoItems.put(TransParametersKey.OUTPUT_LINE_DELIMITER, lineSeperator);
    }
    LOG.info("Ouput field delimiter[{}], Line delimiter[{}]", outputSeperator, lineSeperator);
  }

  @Override
  public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
    if(outputMap.isEmpty()) {
      output.addAll(input);
      return true;
    }

    for (SqoopField outField : outputMap.values()) {
      String fieldName = outField.getName();
      // The read position comes from the shared map, not from outField, whose position is only its
      // index in the configuration.
      Long oldPos = fieldMap.get(fieldName).getPosition();
      if (input.size() < oldPos.intValue()) {
        LOG.error("Input have no enough columns, processing position: {}, total columns: {}",
            oldPos.intValue(), input.size());
        return false;
      }

      Object inputObj = input.get(oldPos.intValue() - 1);
      Object ouptutObj = null;
      try {
        // Conversion uses this step's declared type and length, which may differ from the source
        // field's; a false return may leave earlier values in output.
        ouptutObj = SqoopField.convertToObject(outField, inputObj);
      } catch (Exception e) {
        LOG.error("Encoding Database field failed:{}", outField);
        return false;
      }

      output.add(ouptutObj);
    }
    return true;
  }
}
