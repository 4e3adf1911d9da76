package org.apache.sqoop.steps.filterrows;

import java.math.BigDecimal;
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

/**
 * Picks rows by conditions on their fields. The step JSON may hold "filter", a list of conditions
 * {"field_name", "operator" (= != > >= < <=), "value"}, joined by "filter_logic" (AND, the
 * default, or OR). Numbers are compared as numbers, other values by their text; a null value
 * matches no condition.
 *
 * process copies the row to the output and returns true when the row does not match (it is kept
 * unchanged), false when it matches or when there is no condition. As a step of its own it thus
 * drops the matching rows; UpdateFields uses it to update only the matching rows.
 */
public class FilterRows extends SqoopStep<List<Object>, Object> {

  private static final Logger LOG = LoggerFactory.getLogger(FilterRows.class);

  private static final String JSON_KEY_FILTER_LOGIC = "filter_logic";

  private enum Operator {
    EQ("="), NE("!="), GT(">"), GE(">="), LT("<"), LE("<=");

    private final String code;

    private Operator(String code) {
      this.code = code;
    }

    boolean test(int compare) {
      switch (this) {
      case EQ:
        return compare == 0;
      case NE:
        return compare != 0;
      case GT:
        return compare > 0;
      case GE:
        return compare >= 0;
      case LT:
        return compare < 0;
      default:
        return compare <= 0;
      }
    }
  }

  private class Condition {
    SqoopField field;
    Operator operator;
    String value;

    boolean matches(List<Object> input) {
      Object obj = input.get(field.getPosition().intValue() - 1);
      String text = SqoopField.convertToString(field, obj);
      if (text == null) {
        return false;
      }
      int compare;
      if (SqoopField.allowUpdateFields(field.getType()) && !SqoopField.isStringType(field.getType())) {
        compare = new BigDecimal(text.trim()).compareTo(new BigDecimal(value.trim()));
      } else {
        compare = text.compareTo(value);
      }
      return operator.test(compare);
    }
  }

  private final List<Condition> conditions = new ArrayList<Condition>();
  private boolean isAnd = true;

  public FilterRows() {
    setStepType(StepType.NORMAL);
  }

  @Override
  public String getVersion() {
    return "1";
  }

  @Override
  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    String stepName = parseStepName(stepJson);
    String logic = (String) stepJson.get(JSON_KEY_FILTER_LOGIC);
    if (StringUtils.isNotBlank(logic)) {
      if (!"AND".equalsIgnoreCase(logic.trim()) && !"OR".equalsIgnoreCase(logic.trim())) {
        throw new SqoopException(StepError.UNKNOWN_LOGIC_CONNECTOR, "Step: " + stepName + ", " + logic);
      }
      isAnd = "AND".equalsIgnoreCase(logic.trim());
    }
    JSONArray filter = (JSONArray) stepJson.get(JSON_KEY_FILTER);
    if (filter == null) {
      return;
    }
    for (int i = 0; i < filter.size(); i++) {
      JSONObject json = (JSONObject) filter.get(i);
      String fieldName = parseFieldName(json, stepName);
      if (!fieldMap.containsKey(fieldName)) {
        throw new SqoopException(StepError.NOT_CONTAIN_FIELD, "Step: " + stepName + ", field: " + fieldName);
      }
      Condition condition = new Condition();
      condition.field = fieldMap.get(fieldName);
      String code = StringUtils.trim((String) json.get("operator"));
      for (Operator operator : Operator.values()) {
        if (operator.code.equals(code)) {
          condition.operator = operator;
        }
      }
      if (condition.operator == null) {
        throw new SqoopException(StepError.UNKNOWN_FILTER_OPERATOR, "Step: " + stepName + ", operator: " + code);
      }
      Object value = json.get("value");
      condition.value = value == null ? "" : value.toString();
      conditions.add(condition);
    }
    LOG.info("Step: {}, {} filter conditions, logic {}", stepName, conditions.size(), isAnd ? "AND" : "OR");
  }

  @Override
  public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> parameters) {
    output.addAll(input);
    if (conditions.isEmpty()) {
      return false;
    }
    boolean matched = isAnd;
    for (Condition condition : conditions) {
      if (condition.matches(input) != isAnd) {
        matched = !isAnd;
        break;
      }
    }
    return !matched;
  }
}
