/*
 * Adds generated random values as new row fields. initialize reads each configured field's name,
 * type and optional length, validates the length for that type, registers the field in the shared
 * field map at the next free position and keeps a matching generator. process copies the input row
 * to the output and appends one freshly generated value per generator, in the order they were
 * registered. Varchar fields yield strings, integer fields Integer values and bigint fields Long
 * values.
 */
package org.apache.sqoop.steps.randomvalue;

import java.math.BigInteger;
import java.security.SecureRandom;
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

public class RandomValues extends SqoopStep<List<Object>, Object> {
  private static final Logger LOG = LoggerFactory.getLogger(RandomValues.class);
  /**
   * Upper bounds on the configured length per type; INTEGER_MAX_LENGTH and LONG_MAX_LENGTH equal
   * the decimal digit counts of Integer.MAX_VALUE and Long.MAX_VALUE.
   */
  private static final int STRING_MAX_LENGTH = 100;
  private static final int INTEGER_MAX_LENGTH = 10;
  private static final int LONG_MAX_LENGTH = 19;
  /**
   * Marks a field configured without a length; generate then returns a single uncut chunk.
   */
  private static final int LENGTH_NULL = -1;

  private static class RandomValueFactory{
    public static RandomValue create(SqoopField.FieldType type, Long length){
      switch(type){
        case FT_VARCHAR:
          return new VarcharRandomValue(length);
        case FT_INTEGER:
          return new IntegerRandomValue(length);
        case FT_BIGINT:
          return new BigintRandomValue(length);
        default:
          throw new SqoopException(StepError.UNSUPPORTED_FIELD_TYPE, type.getCode());
      }
    }
  }

  private static abstract class RandomValue {
    /**
     * One generator shared by every subclass and instance.
     */
    protected static final SecureRandom secureRandom = new SecureRandom();
    protected long length;

    RandomValue(long length) {
      this.length = length;
    }

    /**
     * Builds a value of exactly length characters by joining random chunks until there are enough
     * and cutting the excess: with length 20 and 13-character chunks, two chunks give 26
     * characters and the first 20 are kept. A length of 0 still draws one chunk and returns an
     * empty string.
     */
    protected Object generate(){
      int totalLength = 0;
      if(length == LENGTH_NULL) return random();
      StringBuilder finalValue = new StringBuilder();
      do {
        String randomVal = random();
        finalValue.append(randomVal);
        totalLength += randomVal.length();
      }while(totalLength < length);
      return finalValue.substring(0,Integer.parseInt(length + ""));
    }

    public abstract String random();
  }

  private static class VarcharRandomValue extends RandomValue {
    VarcharRandomValue(long length) {
      super(length);
    }

    @Override
    public String random() {
      // Base-32 text, drawing on digits 0-9 and lowercase letters a-v.
      return Long.toString(Math.abs(secureRandom.nextLong()), 32);
    }
  }

  private static class IntegerRandomValue extends RandomValue {
    IntegerRandomValue(long length) {
      super(length);
    }

    @Override
    public String random() {
      return String.valueOf(Math.abs(secureRandom.nextInt()));
    }

    @Override
    public Object generate(){
      // The text is parsed back to an int so that the field holds a number rather than a string.
      // Ten digits can pass Integer.MAX_VALUE; such a value keeps its low 31 bits.
      String val = (String)super.generate();
      int randomValue = 0;
      try{
        // For example the ten digits 9999999999 exceed Integer.MAX_VALUE and become 1410065407; a
        // length such as 3 keeps the value at most 999.
        randomValue = (int) (Long.parseLong(val) & Integer.MAX_VALUE);
      }catch (NumberFormatException e){
        // Text that Long.parseLong cannot read becomes a step error rather than a raw
        // NumberFormatException.
        throw new SqoopException(StepError.INVALID_VALUE, "value :" + val);
      }
      return randomValue;
    }
  }

  private static class BigintRandomValue extends RandomValue {
    BigintRandomValue(long length){
      super(length);
    }
    @Override
    public String random() {
      return String.valueOf(Math.abs(secureRandom.nextLong()));
    }

    @Override
    public Object generate(){
      // Nineteen digits can pass Long.MAX_VALUE; such a value keeps its low 63 bits.
      String val = (String)super.generate();
      long randomValue = 0;
      try{
        // For example 9999999999999999999 lies above Long.MAX_VALUE and becomes
        // 776627963145224191.
        randomValue = new BigInteger(val).longValue() & Long.MAX_VALUE;
      }catch (NumberFormatException e){
        throw new SqoopException(StepError.INVALID_VALUE, "value :" + val);
      }
      return randomValue;
    }
  }

  /**
   * Generators in configuration order; process emits their values in this same order, matching the
   * positions initialize assigned.
   */
  List<RandomValue> randomFieldList = new ArrayList<>();

  public RandomValues() {
    setStepType(StepType.NORMAL);
  }

  public String getVersion() {
    return "1";
  }

  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    String stepName = parseStepName(stepJson);
    JSONArray fieldsObj = parseFields(stepJson, stepName);
    for(int i = 0 ; i < fieldsObj.size() ; i++){
      JSONObject field = (JSONObject) fieldsObj.get(i);
      SqoopField newField = new SqoopField();
      String fieldName = parseFieldName(field, stepName);
      newField.setName(fieldName);
      SqoopField.FieldType fieldType = SqoopField.FieldType.getFieldTypeByCode((String)field.get("type"));
      newField.setType(fieldType);
      // The new field goes after every field already in the map, so three existing fields put it
      // at position 4.
      newField.setPosition(Long.valueOf(fieldMap.size()) + 1);
      checkFieldName(newField, fieldMap, stepName);
      LOG.info("Add a random field: {}, type:{}", fieldName, fieldType.getCode());
      // The length is validated before the generator is created, so a type other than varchar,
      // integer or bigint fails in parseLength's default branch first.
      Long length = parseLength(field,fieldName,fieldType);
      newField.setLength(length);
      fieldMap.put(fieldName, newField);
      randomFieldList.add(RandomValueFactory.create(fieldType,length));
    }
  }

  private Long parseLength(JSONObject json,String fieldName, SqoopField.FieldType fieldType){
    Long length = (Long) json.get("length");
    // No length means LENGTH_NULL, which skips the range checks below.
    if(length == null) return (long)LENGTH_NULL;
    // A number needs at least one digit; a string may be empty.
    long minLength = (fieldType == SqoopField.FieldType.FT_INTEGER || fieldType == SqoopField.FieldType.FT_BIGINT) ? 1 : 0;
    // Accepted lengths are 0 to 100 for varchar, 1 to 10 for integer and 1 to 19 for bigint.
    if(length < minLength)
      throw new SqoopException(StepError.INVALID_VALUE, StepError.LENGTH_NOT_SMALLER.getMessage() + " " + minLength + ". [" + fieldName +"] ");
    switch(fieldType) {
      case FT_VARCHAR:
        if (length > STRING_MAX_LENGTH)
          throw new SqoopException(StepError.INVALID_VALUE, StepError.LENGTH_NOT_BIGGER.getMessage() + " " + STRING_MAX_LENGTH + ". [" + fieldName + "] ");
        break;
      case FT_INTEGER:
        if (length > INTEGER_MAX_LENGTH)
          throw new SqoopException(StepError.INVALID_VALUE, StepError.LENGTH_NOT_BIGGER.getMessage() + " " + INTEGER_MAX_LENGTH + ". [" + fieldName + "] ");
        break;
      case FT_BIGINT:
        if (length > LONG_MAX_LENGTH)
          throw new SqoopException(StepError.INVALID_VALUE, StepError.LENGTH_NOT_BIGGER.getMessage() + " " + LONG_MAX_LENGTH + ". [" + fieldName + "] ");
        break;
      default:
        throw new SqoopException(StepError.UNSUPPORTED_FIELD_TYPE, fieldType.getCode());
    }
    return length;
  }

  /**
   * Copies the input to the output and appends one generated random value per configured field.
   * @param input
   * @param output
   * @param transParameters
   * @return always true
   */
  @Override
  public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
    output.addAll(input);
    for(RandomValue randomValue : randomFieldList)
      output.add(randomValue.generate());
    return true;
  }
}
