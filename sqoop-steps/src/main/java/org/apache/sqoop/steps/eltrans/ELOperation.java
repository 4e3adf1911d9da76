/*
 * Adds computed columns to each row. initialize reads EL expressions from the step JSON and binds
 * every input field as an EL variable backed by a FieldValue holder, keyed by zero-based position.
 * process writes the row's values into those holders in place, evaluates each expression in order,
 * converts the result to its declared type and appends it to the row. Each new column is also
 * bound as a variable, so a later expression can read an earlier one's result. initialize must run
 * before process, and the holders are shared across all rows this instance processes.
 */
package org.apache.sqoop.steps.eltrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.el.ELError;
import org.apache.sqoop.el.ELEvaluator;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.TransParametersKey;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ELOperation extends SqoopStep<List<Object>, Object> {

  private static final Logger LOG = LoggerFactory.getLogger(ELOperation.class);

  /**
   * A single scratch field shared by both static converters; each call overwrites its type, and
   * the time converter also overwrites its format and zone.
   */
  private static final SqoopField sqoopField = new SqoopField();

  private static final String FUNCTION_CLASS_NAME = "org.apache.sqoop.steps.eltrans.ELFunctions";

  private static final String JSON_KEY_EL_EXPRESSION = "el_expression";

  private ELEvaluator elEvaluator = new ELEvaluator();

  /**
   * The key is the field's one-based position minus one, so it lines up with the row index used in
   * process.
   */
  private Map<Integer, FieldValue> originFieldValues = new HashMap<>();

  private List<FieldValue> curFieldValues = new ArrayList<>();

  private List<SqoopField> curSqoopFields = new ArrayList<>();

  /**
   * elExpressions, curFieldValues and curSqoopFields are parallel: index i in each refers to the
   * i-th configured output field.
   */
  private List<String> elExpressions = new ArrayList<>();

  public ELOperation() {
    setStepType(SqoopStep.StepType.NORMAL);
  }

  private void registerVariables(Map<String, SqoopField> fieldMap, ELEvaluator elEvaluator) {
    ELEvaluator.Context context = elEvaluator.getContext();
    Set<Map.Entry<String, SqoopField>> entries = fieldMap.entrySet();
    for (Map.Entry<String, SqoopField> entry : entries) {
      String fieldName = entry.getKey();
      SqoopField field = entry.getValue();
      FieldValue fieldValue = new FieldValue(null);
      // Position 1 becomes key 0, matching input.get(0) in process.
      originFieldValues.put((int) (field.getPosition() - 1L), fieldValue);
      context.setVariable(fieldName, fieldValue);
    }
    LOG.info("Register field names:{}", fieldMap.keySet());
  }

  private void registerFunctions(ELEvaluator elEvaluator) {
    LOG.info("Register function for el operation step.");
    elEvaluator.addFunctions(FUNCTION_CLASS_NAME);
  }

  /**
   * Extends fieldMap in place: each configured output field is added under its name with the next
   * position, so the map afterwards describes the widened row.
   */
  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    registerVariables(fieldMap, this.elEvaluator);
    registerFunctions(this.elEvaluator);
    String timezone = conf.get("phoenix.date.timeZone");
    String stepName = parseStepName(stepJson);
    JSONArray fields = parseFields(stepJson, stepName);
    for (int i = 0; i < fields.size(); i++) {
      JSONObject field = (JSONObject) fields.get(i);
      String fieldName = parseFieldName(field, stepName);
      String elExpression = parseELExpression(field, stepName);
      String dateFormat = ((String) field.get("date_format")).trim();
      String type = (String) field.get("type");
      Long length = parseFieldLong(field);
      this.elExpressions.add(elExpression);
      SqoopField newField = new SqoopField();
      newField.setName(fieldName);
      // The position is the map size before insertion plus one: with 3 input fields the first new
      // field gets 4, and after the put the next one gets 5.
      newField.setPosition(Long.valueOf(fieldMap.size()) + 1L);
      newField.setType(type);
      // Digest functions produce text, so an output declared as any other type is rejected at
      // setup instead of at row time.
      if (StringUtils.startsWith(elExpression, "${md5sum(")
          || StringUtils.startsWith(elExpression, "${sha1sum(")
          || StringUtils.startsWith(elExpression, "${sha256sum(")
          || StringUtils.startsWith(elExpression, "${sha512sum(")) {
        switch (newField.getType()) {
          case FT_STRING:
          case FT_VARCHAR:
            break;
          default:
            throw new SqoopException(StepError.INVALID_EXPRESSION_OUTPUT_TYPE, "The expression: " + elExpression);
        }
      }
      newField.setLength(length);
      newField.setTimezone(timezone);
      newField.setDateFormat(dateFormat);
      checkFieldName(newField, fieldMap, stepName);
      checkFieldValue(newField, field, stepName);
      fieldMap.put(fieldName, newField);
      FieldValue fieldValue = new FieldValue(null);
      // Bound after the field is added, so later expressions in the same array can refer to this
      // field by name.
      this.elEvaluator.getContext().setVariable(fieldName, fieldValue);
      this.curFieldValues.add(fieldValue);
      this.curSqoopFields.add(newField);
    }
  }

  /**
   * Returns -1 when "length" is absent; a value such as "abc" throws INVALID_LONG_VALUE.
   */
  private Long parseFieldLong(JSONObject field) {
    Object obj = field.get("length");
    //-1代表支持各种长度
    Long lengh = -1L;
    if (obj != null) {
      try {
        lengh = Long.valueOf(obj.toString());
      } catch (NumberFormatException e) {
        throw new SqoopException(StepError.INVALID_LONG_VALUE, obj.toString());
      }
    }
    return lengh;
  }

  private static String parseELExpression(JSONObject json, String stepName) {
    String elExpression = (String) json.get(JSON_KEY_EL_EXPRESSION);
    elExpression = StringUtils.trim(elExpression);
    if (StringUtils.isBlank(elExpression)) {
      throw new SqoopException(StepError.NOT_SET_EL_EXPRESSION, "Step: " + stepName);
    }
    // Wraps the trimmed text, so "trim(name)" becomes "${trim(name)}". The digest-prefix check in
    // initialize matches against this wrapped form.
    return "${" + elExpression + "}";
  }

  public String getVersion() {
    return "1";
  }

  @Override
  public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
    int inputSize = input.size();
    int fieldNum = this.originFieldValues.size();
    // The row must hold exactly one value per input field; a row with fewer or more values fails.
    if (inputSize != fieldNum) {
      LOG.error("Input have no enough columns, field map size: {}, total columns: {}", fieldNum, input.size());
      return false;
    }
    for (int i = 0; i < inputSize; i++) {
      // Updating the holders in place lets the variables bound in initialize see this row without
      // rebinding.
      originFieldValues.get(i).setValue(input.get(i));
    }
    int expressionSize = this.elExpressions.size();
    for (int i = 0; i < expressionSize; i++) {
      String elExpression = this.elExpressions.get(i);
      FieldValue fieldValue = null;
      try {
        fieldValue = elEvaluator.evaluate(elExpression, FieldValue.class);
      } catch (Exception e) {
        LOG.error("Failed to execute the el expression {}. {}", elExpression, e);
        return false;
      }
      Object value = fieldValue.getValue();
      FieldValue targetValue = this.curFieldValues.get(i);
      // The result is converted to the output field's declared type before it is stored. This way
      // later expressions read the same converted value that ends up in the row.
      value = SqoopField.convertToObject(this.curSqoopFields.get(i), value);
      // The caller's input list grows by one per expression, so computed values follow the
      // original columns in expression order.
      input.add(value);
      targetValue.setValue(value);
    }
    output.addAll(input);
    return true;
  }

  /**
   * Date, time and timestamp types are refused here because they need a format and zone;
   * convertToTimeObject handles them.
   */
  static Object convertToObject(SqoopField.FieldType fieldType, Object input) {
    if (fieldType.equals(SqoopField.FieldType.FT_DATE) || fieldType.equals(SqoopField.FieldType.FT_TIME)
        || fieldType.equals(SqoopField.FieldType.FT_TIMESTAMP)) {
      throw new SqoopException(ELError.INVALID_FIELTD_TYPE);
    }
    sqoopField.setType(fieldType);
    return SqoopField.convertToObject(sqoopField, input);
  }

  static Object convertToTimeObject(SqoopField.FieldType fieldType, String dateFormat, String timezone, Object input) {
    if (!fieldType.equals(SqoopField.FieldType.FT_DATE) && !fieldType.equals(SqoopField.FieldType.FT_TIME)
        && !fieldType.equals(SqoopField.FieldType.FT_TIMESTAMP)) {
      throw new SqoopException(ELError.INVALID_FIELTD_TYPE);
    }
    sqoopField.setType(fieldType);
    // A blank format or zone is passed on as null rather than as an empty string.
    sqoopField.setDateFormat(StringUtils.isBlank(dateFormat) ? null : dateFormat);
    sqoopField.setTimezone(StringUtils.isBlank(timezone) ? null : timezone);
    return SqoopField.convertToObject(sqoopField, input);
  }
}
