/*
 * Computes integer remainders as new row fields. initialize reads each configured entry (input
 * field, output field, modulus), validates it, and registers the output field in the shared field
 * map at the next free position with the input field's type and length. process then works through
 * the entries in order: it reads each input value by its 1-based position, turns it into text and
 * parses it as a BigInteger. It appends the non-negative remainder to the row as a string, then
 * copies the row to the output.
 */
package org.apache.sqoop.steps.mod;

import java.math.BigInteger;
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

public final class ModuloInteger extends SqoopStep<List<Object>, Object> {
  private static final Logger LOG = LoggerFactory.getLogger(ModuloInteger.class);

  private static final String JSON_KEY_FIELD_IN = "in_field";
  private static final String JSON_KEY_FIELD_OUT = "out_field";
  private static final String JSON_KEY_FIELD_MOD = "modulus";
  /**
   * Holds one validated config entry; process walks these in the order initialize added them.
   */
  private class ModuloAttr {
    public String inFieldName;
    public String outFieldName;
    public Long modulus;
  }

  private List<ModuloAttr> attrs = new ArrayList<>();
  /**
   * Same map the step receives in initialize, kept so process can look up each input field's
   * position; it also holds the output fields this step added.
   */
  private Map<String, SqoopField> fieldMap;

  public ModuloInteger() {
    setStepType(StepType.NORMAL);
  }

  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    this.fieldMap = fieldMap;
    String stepName = parseStepName(stepJson);

    JSONArray fields = parseFields(stepJson,stepName);
    for (int i=0; i< fields.size(); i++) {
      JSONObject field = (JSONObject) fields.get(i);
      ModuloAttr attr = new ModuloAttr();
      // The in field is checked before the out field is registered, and the map already holds
      // outputs of earlier entries, so an entry may read an earlier entry's result but may not
      // reuse any existing name as its output.
      attr.inFieldName = parseInField(field, fieldMap, stepName);
      attr.outFieldName = parseOutField(field, fieldMap, stepName);
      attr.modulus = parseModulus(field, stepName, attr.inFieldName);
      attrs.add(attr);
      SqoopField inField = fieldMap.get(attr.inFieldName);
      SqoopField outField = new SqoopField();
      outField.setName(attr.outFieldName);
      // Appends after every field known so far: with five fields in the map the new field gets
      // position 6.
      outField.setPosition(Long.valueOf(fieldMap.size()) + 1);
      outField.setType(inField.getType());
      outField.setLength(inField.getLength());
      fieldMap.put(attr.outFieldName, outField);
    }
  }

  private static String parseInField(JSONObject json, Map<String, SqoopField> fieldMap, String stepName) {
    String inFieldName = (String)json.get(JSON_KEY_FIELD_IN);
    inFieldName = StringUtils.trim(inFieldName);
    if (StringUtils.isBlank(inFieldName)) {
      throw new SqoopException(StepError.NOT_SET_IN_FIELD_NAME, "Step: " + stepName);
    } else if (!fieldMap.containsKey(inFieldName)) {
      throw new SqoopException(StepError.NOT_CONTAIN_FIELD, "Step: " + stepName + ", field: " + inFieldName);
    }
    return inFieldName;
  }

  private static String parseOutField(JSONObject json, Map<String, SqoopField> fieldMap, String stepName) {
    String outFieldName = (String)json.get(JSON_KEY_FIELD_OUT);
    outFieldName = StringUtils.trim(outFieldName);
    if (StringUtils.isBlank(outFieldName)) {
      throw new SqoopException(StepError.NOT_SET_OUT_FIELD_NAME, "Step: " + stepName);
    } else if (fieldMap.containsKey(outFieldName)) {
      throw new SqoopException(StepError.REPEATED_FIELD_NAME, "Step: " + stepName + ", field: " + outFieldName);
    }
    return outFieldName;
  }

  /**
   * Requires an integral JSON number (json-simple yields Long for these; a decimal or quoted value
   * fails the cast) that is at least 1, since BigInteger.mod rejects a zero or negative modulus.
   */
  public static Long parseModulus(JSONObject json, String stepName, String fieldName) {
    Long modulus = (Long) json.get(JSON_KEY_FIELD_MOD);
    if (modulus == null) {
      String error = stepName + "." + fieldName + ".modulus";
      throw new SqoopException(StepError.INVALID_FIELD_ATTR, error);
    }

    if(modulus <= 0) {
      throw new SqoopException(StepError.MODULUS_LESS_THEN_ZERO, "Input modulus is" + modulus);
    }

    return modulus;
  }

  public String getVersion() {
    return "1";
  }

  @Override
  public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
    for (int i = 0; i < attrs.size(); i++) {
      String fieldName = attrs.get(i).inFieldName;
      SqoopField field = fieldMap.get(fieldName);
      Long position = field.getPosition();
      if (input.size() < position.intValue()) {
        LOG.error("Input have no enough columns, processing position: {}, total columns: {}",
            position.intValue(), input.size());
        return false;
      }

      BigInteger modValue = doMod(field, input.get(position.intValue() - 1),  attrs.get(i).modulus);
      if (modValue == null) {
        return false;
      }
      // The result goes onto the input list itself, in entry order, and the whole extended list is
      // copied to output below; on a false return the input may already carry results of earlier
      // entries.
      input.add(modValue.toString());
    }

    output.addAll(input);
    return true;
  }

  /**
   * Returns null for a null value, a failed conversion to text, or text that is not a whole number
   * such as 12.5; BigInteger.mod never gives a negative result, so -7 with modulus 3 gives 2, not
   * -1.
   */
  private static BigInteger doMod(SqoopField field, Object inObject, Long modulus) {
    if (inObject == null) {
      LOG.error("Can't modulo for null string");
      return null;
    }
    String oldValue = null;
    try {
      oldValue = SqoopField.convertToString(field, inObject);
    } catch (Exception e) {
      LOG.error(field.getName() + " convert to string failed");
      return null;
    }

    try {
      BigInteger modValue = new BigInteger(oldValue);
      return modValue.mod(new BigInteger(modulus.toString()));
    } catch (Exception e) {
      LOG.error(field.getName() + " Modulo failed for ");
      return null;
    }
  }
}
