/*
 * Reverses the text of configured columns of each row and appends each reversed value as a new
 * column. initialize reads each field list entry, takes the output type code and optional length
 * from it, and registers the output field in the shared map at the next position. process converts
 * each input value to a string, reverses it, passes it through the output field's char conversion,
 * and appends it to the row, returning false on the first value it cannot handle.
 */
package org.apache.sqoop.steps.stringtrans;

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

public final class StringReverse extends SqoopStep<List<Object>, Object> {

  private static final Logger LOG = LoggerFactory
      .getLogger(StringReverse.class);

  private static final String JSON_KEY_FIELD_IN = "in_field";
  private static final String JSON_KEY_FIELD_OUT = "out_field";

  /**
   * Settings for one reversal: type is a code resolved through getFieldTypeByCode, and length is
   * -1 when the entry gives none.
   */
  private class StringReverseAttr {
    public String inFieldName;
    public String outFieldName;
    public String type;
    public Long length;
  }

  /**
   * One entry per field list item; process walks them in this order, which also orders the
   * appended columns.
   */
  private List<StringReverseAttr> attrs = new ArrayList<StringReverseAttr>();

  /**
   * Shared with the pipeline: initialize adds output fields and process looks fields up by name.
   */
  private Map<String, SqoopField> fieldMap;

  public StringReverse() {
    this.setStepType(SqoopStep.StepType.NORMAL);
  }

  public void initialize(Configuration conf, JSONObject stepJson,
      Map<String, SqoopField> fieldMap) {
    this.fieldMap = fieldMap;

    String stepName = parseStepName(stepJson);
    JSONArray fields = parseFields(stepJson, stepName);

    for (int i = 0; i < fields.size(); ++i) {
      JSONObject field = (JSONObject) fields.get(i);
      StringReverseAttr attr = new StringReverseAttr();
      // Input names are checked against the growing map, so an entry may read an earlier entry's
      // output.
      attr.inFieldName = parseInField(field, fieldMap, stepName);
      attr.outFieldName = parseOutField(field, fieldMap, stepName);
      attr.type = (String) field.get("type");
      attr.length = (Long) field.get("length");
      if (attr.length == null) {
        attr.length = -1L;
      }

      attrs.add(attr);

      SqoopField outField = new SqoopField();
      outField.setName(attr.outFieldName);
      // The name is checked before position, type and length are set.
      checkFieldName(outField, fieldMap, stepName);
      // With five fields known, this output becomes position 6, the slot process fills by
      // appending.
      outField.setPosition(Long.valueOf(fieldMap.size()) + 1);
      outField.setType(SqoopField.FieldType.getFieldTypeByCode(attr.type));
      outField.setLength(attr.length);
      outField.setDateFormat((String) field.get(JSON_KEY_FIELD_DATE_FORMAT));
      checkFieldValue(outField, field, stepName);
      // Registering here makes a later entry with the same out_field fail in parseOutField.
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

  public String getVersion() {
    return "1";
  }

  @Override
  public boolean process(List<Object> input, List<Object> output,
      Map<TransParametersKey, Object> transParameters) {
    for (int i = 0; i < attrs.size(); ++i) {
      String fieldName = attrs.get(i).inFieldName;
      SqoopField field = fieldMap.get(fieldName);
      Long position = field.getPosition();
      if (input.size() < position.intValue()) {
        LOG.error(
            "Input have no enough columns, processing position: {}, total columns: {}",
            position.intValue(), input.size());
        return false;
      }
      // Position is 1-based, so position 3 needs at least three values and reads index 2.
      Object obj = input.get(position.intValue() - 1);
      String oldValue = null;
      try {
        oldValue = SqoopField.convertToString(field, obj);
      } catch (Exception e) {
        // Logs the field, not the value, and fails the row.
        LOG.error("Field convert to string failed: {}", field);
        return false;
      }
      SqoopField outField = fieldMap.get(attrs.get(i).outFieldName);
      String newValue = null;
      try {
        // Null stays null and skips the conversion, so it never fails the row.
        if (oldValue == null) {
          newValue = null;
        } else {
          // For example "abc" becomes "cba" before the output field's conversion.
          String reverseValue = StringUtils.reverse(oldValue);
          newValue = (String) SqoopField.convertCharField(outField,
              reverseValue);
        }
      } catch (Exception e) {
        LOG.error(outField.getName() + " convert to char field");
        return false;
      }
      // Appends to the input row itself, so later entries and the final copy see the new column.
      input.add(newValue);
    }
    // The whole row, original columns plus each reversal, is handed on; any failure above returns
    // false before output is touched.
    output.addAll(input);
    return true;
  }

}
