/*
 * Cuts a substring out of configured string columns of each row and appends each piece as a new
 * column. initialize reads each entry of the step's field list, turns the 1-based start into a
 * 0-based index, checks it against the end, and registers an output field in the shared field map
 * at the next position. process reads each input column, cuts it with doStringCut, and appends
 * results in entry order. Provided the incoming row holds one value per field already in the map,
 * each appended value lands at the position initialize gave it.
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

public final class StringCut extends SqoopStep<List<Object>, Object> {

  private static final Logger LOG = LoggerFactory.getLogger(StringCut.class);

  private static final String JSON_KEY_FIELD_IN = "in_field";
  private static final String JSON_KEY_FIELD_OUT = "out_field";
  private static final String JSON_KEY_FIELD_FROM = "cut_from";
  private static final String JSON_KEY_FIELD_TO = "cut_to";

  /**
   * Settings for one cut: from is a 0-based start index, to is an exclusive end index or -1 for
   * the rest of the string, and length is -1 when the entry gives none.
   */
  private class StringCutAttr {
    public String inFieldName;
    public String outFieldName;
    public Long from; // start with 0
    public Long to; // -1 means cut to end
    public String type;
    public Long length;
  }

  /**
   * One entry per field list item, in config order; process walks them in this order, which also
   * fixes the order of the appended columns.
   */
  private List<StringCutAttr> attrs = new ArrayList<StringCutAttr>();

  /**
   * Shared with the rest of the pipeline: initialize adds output fields to it, and process looks
   * up input and output fields in it by name.
   */
  private Map<String, SqoopField> fieldMap;

  public StringCut() {
    this.setStepType(SqoopStep.StepType.NORMAL);
  }

  public void initialize(Configuration conf, JSONObject stepJson,
      Map<String, SqoopField> fieldMap) {
    this.fieldMap = fieldMap;
    // This timezone is set on every output field created below.
    String timezone = conf.get("phoenix.date.timeZone");
    String stepName = parseStepName(stepJson);
    JSONArray fields = parseFields(stepJson, stepName);

    for (int i = 0; i < fields.size(); ++i) {
      JSONObject field = (JSONObject) fields.get(i);
      StringCutAttr attr = new StringCutAttr();
      // Input names are checked against the map as it grows, so an entry may read the output
      // column of an earlier entry in the same step.
      attr.inFieldName = parseInField(field, fieldMap, stepName);
      attr.outFieldName = parseOutField(field, fieldMap, stepName);

      // cut_from is 1-based; for example cut_from 3 becomes index 2.
      attr.from = parseFrom(field, stepName, attr.inFieldName) - 1;
      if (attr.from < 0) {
        throw new SqoopException(StepError.INVALID_FIELD_ATTR, "Step: "
            + stepName + ", field: " + attr.inFieldName
            + ", The start position must greater than 0");
      }
      // With cut_from 2 and cut_to 5 the cut keeps characters 2 through 5, as substring(1, 5);
      // cut_to 1 with cut_from 2 gives to 1 <= from 1 and is rejected.
      attr.to = parseTo(field, stepName, attr.inFieldName);
      if (attr.to != -1 && attr.to <= attr.from) {
        throw new SqoopException(StepError.INVALID_FIELD_ATTR, "Step: "
            + stepName + ", field: " + attr.inFieldName
            + ", The end position need greater than start position");
      }
      attr.type = (String) field.get("type");
      attr.length = (Long) field.get("length");
      if (attr.length == null) {
        attr.length = -1L;
      }

      attrs.add(attr);

      SqoopField outField = new SqoopField();
      outField.setName(attr.outFieldName);
      // The new column goes after every field already known, which matches process appending its
      // value to the end of the row.
      outField.setPosition(Long.valueOf(fieldMap.size()) + 1);
      outField.setType(attr.type);
      outField.setLength(attr.length);
      outField.setDateFormat((String) field.get(JSON_KEY_FIELD_DATE_FORMAT));
      outField.setTimezone(timezone);
      checkFieldName(outField, fieldMap, stepName);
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

  /**
   * Rejects a missing, zero or negative cut_from; json-simple parses fractional numbers as Double,
   * so such a value fails the Long cast.
   */
  private static Long parseFrom(JSONObject json, String stepName, String fieldName) {
    Long from = (Long) json.get(JSON_KEY_FIELD_FROM);
    if ((from != null) && (from.intValue() > 0)) {
      return from;
    } else {
      String error = stepName + "." + fieldName
          + ".start positon need start with 1";
      throw new SqoopException(StepError.INVALID_FIELD_ATTR, error);
    }
  }

  /**
   * A missing cut_to or -1 means cut to the end; any other value must be positive here, and
   * initialize then requires it to exceed the 0-based start.
   */
  private static Long parseTo(JSONObject json, String stepName, String fieldName) {
    Long to = (Long) json.get(JSON_KEY_FIELD_TO);
    if ((to == null) || (to == -1)) {
      return -1L;
    } else if (to.intValue() <= 0) {
      String error = stepName + "." + fieldName
          + ".end station need greater than the start position";
      throw new SqoopException(StepError.INVALID_FIELD_ATTR, error);
    } else {
      return to;
    }
  }

  public String getVersion() {
    return "1";
  }

  /**
   * Returns null instead of throwing when the string is too short or the output conversion fails,
   * and process treats null as failure of the row.
   */
  private String doStringCut(SqoopField field, String inString, int from, int to) {
    String cutString = null;
    if (to == -1) {
      // A length equal to from is allowed and yields an empty string: "abc" with from 3 gives "",
      // with from 4 gives null.
      if (inString.length() < from) {
        LOG.error(
            "Field length is less than 'start position' value, field length: {}, 'start position' length: {}, [{}]",
            inString.length(), from, inString);
        return null;
      }
      cutString = inString.substring(from);
    } else {
      // The end must not pass the string length: "abc" with to 4 fails, with to 3 succeeds.
      if (inString.length() < to) {
        LOG.error(
            "Field length is less than 'end position' value, field length: {}, 'end position' length: {}, [{}]",
            inString.length(), to, inString);
        return null;
      }
      cutString = inString.substring(from, to);
    }

    try {
      // The cut text is converted against the output field, which carries the type and length set
      // in initialize.
      cutString = (String) SqoopField.convertCharField(field, cutString);
    } catch (Exception e) {
      LOG.error(field.getName() + " convert to char field failed for "
          + cutString, e);
      return null;
    }
    return cutString;
  }

  @Override
  public boolean process(List<Object> input, List<Object> output,
      Map<TransParametersKey, Object> transParameters) {
    for (int i = 0; i < attrs.size(); ++i) {
      String fieldName = attrs.get(i).inFieldName;
      SqoopField field = fieldMap.get(fieldName);
      // Position is 1-based, so position 3 needs at least three values and reads index 2.
      Long position = field.getPosition();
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
        LOG.error(field.getName() + " convert to string failed: " + obj, e);
        return false;
      }

      int from = attrs.get(i).from.intValue();
      int to = attrs.get(i).to.intValue();
      SqoopField outField = fieldMap.get(attrs.get(i).outFieldName);

      // A null source value is passed on as a null column rather than failing the row.
      String newValue = "";
      if (oldValue != null) {
        newValue = doStringCut(outField, oldValue, from, to);
        if (newValue == null) {
          return false;
        }
      } else {
        newValue = null;
      }
      // Appends to the input row itself, so later entries and the copy into output both see the
      // new column.
      input.add(newValue);
    }
    // The whole row, original columns plus each cut, is handed on; any failure above returns false
    // before output is touched.
    output.addAll(input);
    return true;
  }
}
