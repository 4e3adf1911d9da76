/*
 * Applies an optional upper- or lower-case mapping to configured columns of each row and appends
 * each result as a new varchar column. initialize parses the field list once, recording per entry
 * the input name, output name and case mode, and registers each output in the shared field map at
 * the next position. process converts each input value to a string, maps it through the entry's
 * CASE_TYPE, and appends it to the row before copying the row to output.
 */
package org.apache.sqoop.steps.stringtrans;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

public class StringOperations extends SqoopStep<List<Object>, Object> {
  private static final Logger LOG = LoggerFactory.getLogger(StringOperations.class);

  private static final String JSON_KEY_FIELD_IN = "in_field";
  private static final String JSON_KEY_FIELD_OUT = "out_field";
  private static final String JSON_KEY_CASE_TYPE = "CaseType";

  /**
   * One configured operation; entries are applied in config order, which also orders the appended
   * columns.
   */
  private class OpertationsAttr {
    String inFieldName;
    String outFieldName;
    CASE_TYPE caseType;
  }

  /**
   * Modes are matched by exact, case-sensitive name from the CaseType key: None, Lower or Upper.
   */
  private enum CASE_TYPE {
    None, Lower, Upper;
    public String process(String inString) {
      String outString = null;
      // StringUtils returns null for null input, so null values pass through every mode.
      switch (this) {
      case Lower:
        // A fixed English locale keeps the mapping independent of the JVM default locale, so for
        // example "I" lowercases to "i" everywhere.
        outString = StringUtils.lowerCase(inString, Locale.ENGLISH);
        break;
      case Upper:
        outString = StringUtils.upperCase(inString, Locale.ENGLISH);
        break;
      // None leaves the text unchanged.
      default:
        outString = inString;
        break;
      }
      return outString;
    }
  }

  private List<OpertationsAttr> attrs = new ArrayList<OpertationsAttr>();
  /**
   * Shared with the pipeline: initialize adds output fields to it and process looks fields up in
   * it by name.
   */
  private Map<String, SqoopField> fieldMap;

  public StringOperations() {
    this.setStepType(SqoopStep.StepType.NORMAL);
  }

  public String getVersion() {
    return "1.0.0";
  }

  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    this.fieldMap = fieldMap;

    // This timezone is set on every output field.
    String timezone = conf.get("phoenix.date.timeZone");

    parseOperationFields(stepJson, timezone);
  }

  /**
   * Applies only the entry's case mode; no char-field conversion follows, unlike the cut step.
   */
  public String doOperator(String inString, OpertationsAttr operAttr) {
    return operAttr.caseType.process(inString);
  }

  @Override
  public boolean process(List<Object> input, List<Object> output,
      Map<TransParametersKey, Object> transParameters) {
    for (OpertationsAttr attr : attrs) {
      SqoopField field = fieldMap.get(attr.inFieldName);
      Long position = field.getPosition();

      // Position is 1-based, so position 3 needs at least three values and reads index 2.
      if (input.size() < position.intValue()) {
        LOG.error(
            "Input have no enough columns, processing position: {}, total columns: {}",
            position.intValue(), input.size());
        return false;
      }
      Object obj = input.get(position.intValue() - 1);
      String oldValue = null;
      try {
        oldValue = SqoopField.convertToString(field, obj);
      } catch (Exception e) {
        // Logs without the exception and fails the row.
        LOG.error(field.getName() + " convert to string failed");
        return false;
      }
      // A null string maps to null and is still appended, so nulls never fail the row.
      String newValue = doOperator(oldValue, attr);
      // Appends to the input row itself, so later entries and the final copy see the new column.
      input.add(newValue);
    }
    output.addAll(input);
    return true;
  }

  private void parseOperationFields(JSONObject stepJson, String timezone) {
    String stepName = parseStepName(stepJson);
    JSONArray fields = parseFields(stepJson, stepName);

    for (int i = 0; i < fields.size(); ++i) {
      JSONObject field = (JSONObject) fields.get(i);
      OpertationsAttr attr = new OpertationsAttr();
      // Input names are checked against the growing map, so an entry may read an earlier entry's
      // output.
      attr.inFieldName = parseInField(field, fieldMap, stepName);
      attr.outFieldName = parseOutField(field, fieldMap, stepName);
      // A missing CaseType makes valueOf throw a NullPointerException and an unknown one an
      // IllegalArgumentException, so a bad mode fails initialize rather than a row.
      attr.caseType = CASE_TYPE.valueOf((String) field.get(JSON_KEY_CASE_TYPE));
      attrs.add(attr);

      SqoopField outField = new SqoopField();
      outField.setName(attr.outFieldName);
      // The output goes after every known field, the slot process fills by appending.
      outField.setPosition(Long.valueOf(fieldMap.size()) + 1);
      // Every output is an unbounded varchar whatever the input field's type, and no
      // checkFieldValue runs for it.
      outField.setType(SqoopField.FieldType.FT_VARCHAR);
      outField.setLength(-1L);
      outField.setTimezone(timezone);
      checkFieldName(outField, fieldMap, stepName);
      fieldMap.put(attr.outFieldName, outField);
    }
  }

  private static String parseInField(JSONObject json,
      Map<String, SqoopField> fieldMap, String stepName) {
    String inFieldName = (String) json.get(JSON_KEY_FIELD_IN);
    inFieldName = StringUtils.trim(inFieldName);
    if (StringUtils.isBlank(inFieldName)) {
      throw new SqoopException(StepError.NOT_SET_IN_FIELD_NAME, "Step: "
          + stepName);
    }
    if (!fieldMap.containsKey(inFieldName)) {
      throw new SqoopException(StepError.NOT_CONTAIN_FIELD, "Step: " + stepName
          + ", field: " + inFieldName);
    }
    return inFieldName;
  }

  private static String parseOutField(JSONObject json,
      Map<String, SqoopField> fieldMap, String stepName) {
    String outFieldName = (String) json.get(JSON_KEY_FIELD_OUT);
    outFieldName = StringUtils.trim(outFieldName);
    if (StringUtils.isBlank(outFieldName)) {
      throw new SqoopException(StepError.NOT_SET_OUT_FIELD_NAME, "Step: "
          + stepName);
    }
    if (fieldMap.containsKey(outFieldName)) {
      throw new SqoopException(StepError.REPEATED_FIELD_NAME, "Step: "
          + stepName + ", field: " + outFieldName);
    }
    return outFieldName;
  }
}
