/*
 * Maps the values of each incoming row onto ClickHouse output columns. initialize reads the
 * database name, the table name and a fields array from the step JSON. It checks that each listed
 * field exists in the incoming field map and stores one SqoopField per target column, then
 * publishes the database, table and column list into stepInfoItems. process finds each output
 * field's position in the incoming field map, takes that value from the row, converts it and
 * appends it to output. initialize must run first, because process reads the maps it fills.
 */
package org.apache.sqoop.steps.clickhousetrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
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

public class ClickHouseOutput extends SqoopStep<List<Object>, List<Object>> {
  private static final Logger LOG = LoggerFactory.getLogger(ClickHouseOutput.class);

  private String  tableName;
  private String  databaseName;

  /**
   * Incoming field definitions, whose positions are 1-based indexes into each input row.
   */
  private Map<String, SqoopField> fieldMap;
  /**
   * Output fields keyed by target column name, so two fields with the same column are rejected
   * during parsing.
   */
  private Map<String, SqoopField>  outputMap = new HashMap<String, SqoopField>();

  public String getVersion() {
    return "1.0.0";
  }

  public ClickHouseOutput() {
    setStepType(SqoopStep.StepType.CLICKHOUSE_OUTPUT);
  }

  /**
   * Iterates the same HashMap as process, so the published column list lines up with the order of
   * converted values, though not necessarily with the JSON order.
   */
  private void saveStepInfo() {
    stepInfoItems.put(TransParametersKey.CLICKHOUSE_DATABASE_NAME, databaseName);
    stepInfoItems.put(TransParametersKey.CLICKHOUSE_TABLE_NAME, tableName);
    List<String> columnNameList = new ArrayList<String>();
    for (SqoopField field : outputMap.values()) {
      columnNameList.add(field.getColumnName());
    }
    stepInfoItems.put(TransParametersKey.CLICKHOUSE_COLUMN_LIST, columnNameList);
  }

  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    this.fieldMap = fieldMap;

    String stepName = parseStepName(stepJson);

    this.tableName = parseTableName(stepJson, stepName);

    this.databaseName = parseDatabaseName(stepJson, stepName);

    JSONArray fields = parseFieldsWithoutException(stepJson, stepName);
    
    //parse fields
    for (int i=0; i<fields.size(); ++i) {
      JSONObject field = (JSONObject) fields.get(i);

      SqoopField newField = new SqoopField();
      String fieldName = parseFieldName(field, stepName);

      //not contain the field in input
      if (!fieldMap.containsKey(fieldName)) {
        throw new SqoopException(StepError.NOT_CONTAIN_FIELD, "Step: " + stepName + ", field: " + fieldName);
      }
      
      newField.setName(fieldName);
      // The JSON array index becomes a 1-based position, so the third entry gets 3; process still
      // reads input values by the position held in fieldMap.
      Long pos = Long.valueOf(i + 1);
      newField.setPosition(pos);
     
      String column = (String) field.get("column");
      // A second field naming an already used column aborts initialization.
      if (outputMap.containsKey(column)) {
        throw new SqoopException(StepError.REPEATED_COLUMN_NAME, "Step: " + stepName + ", column: " + column);
      }      
      newField.setColumnName(column);

      newField.setType(SqoopField.FieldType.getFieldTypeByCode((String) field.get("type")));
      // because of simple json, integer will parse as Long
      Long length = (Long) field.get("length");
      // A missing length is stored as -1.
      if (length == null) {
        length = Long.valueOf(-1);
      }
      newField.setLength(length);

      //save field map
      outputMap.put(column, newField);
    }

    //save step info
    saveStepInfo();
    return;
  }

  public static String parseTableName(JSONObject json, String stepName) {
    String tableName = (String) json.get("tableName");
    // A missing or empty name yields null; otherwise Java escape sequences are unescaped, so a
    // backslash followed by t becomes a tab.
    if (StringUtils.isEmpty(tableName)) {
      return null;
    }
    tableName = StringEscapeUtils.unescapeJava(tableName);
    return tableName;
  }

  public static String parseDatabaseName(JSONObject json, String stepName) {
    String databaseName = (String) json.get("databaseName");
    if (StringUtils.isEmpty(databaseName)) {
      return null;
    }
    databaseName = StringEscapeUtils.unescapeJava(databaseName);
    return databaseName;
  }

  @Override
  public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
    // With no configured columns the row passes through unchanged.
    if (outputMap.isEmpty()) {
      output.addAll(input);
      return true;
    }

    SqoopField outField = null;
    String fieldName = null;
    Object inputObj = null;
    Object ouptutObj = null;
    Long oldPos = null;
    for (SqoopField field : outputMap.values()) {
      outField = field;
      fieldName = outField.getName();
      oldPos = fieldMap.get(fieldName).getPosition();
      // Positions are 1-based, so position 5 needs at least 5 values; a row of 4 makes the step
      // return false.
      if (input.size() < oldPos.intValue()) {
        LOG.error("Input have no enough columns, processing position: {}, total columns: {}", oldPos.intValue(), input.size());
        return false;
      }
      inputObj = input.get(oldPos.intValue() - 1);
      ouptutObj = null;
      
      try {
        // A conversion failure returns false, and values already added to output for this row stay
        // there.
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
