/*
 * Adds new string columns to each row by trimming whitespace from existing columns. initialize
 * reads an array of in/out/trim-type specs from the step JSON and validates each one. It registers
 * each output column in the shared field map at the next 1-based position, typed as varchar.
 * process looks up each source column's position and converts that value to a string. It trims the
 * string on the left, the right or both ends, and appends the result to the row in the same order
 * that initialize assigned positions.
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

public final class StringTrim extends SqoopStep<List<Object>, Object> {
    private static final Logger LOG = LoggerFactory
            .getLogger(StringTrim.class);

    private static final String JSON_KEY_FIELD_IN = "in_field";
    private static final String JSON_KEY_FIELD_OUT = "out_field";
    private static final String JSON_KEY_FIELD_TRIM_TYPE = "trim_type";

    private static final String TRIM_TYPE_LEFT = "left";
    private static final String TRIM_TYPE_RIGHT = "right";
    private static final String TRIM_TYPE_BOTH = "both";

    /**
     * One parsed spec: the source column name, the new column name, and one of left, right or
     * both.
     */
    private class StringTrimAttr {
        public String inFieldName;
        public String outFieldName;
        public String trimType;
    }

    /**
     * Specs are kept in JSON order, and process appends its results in this order.
     */
    private List<StringTrimAttr> attrs = new ArrayList<StringTrimAttr>();
    /**
     * Shared with other steps: initialize adds the new columns to it, and process reads source
     * positions from it.
     */
    private Map<String, SqoopField> fieldMap;

    public StringTrim() {
        this.setStepType(SqoopStep.StepType.NORMAL);
    }

    @Override
    public void initialize(Configuration conf, JSONObject stepJson,
            Map<String, SqoopField> fieldMap) {

        // Kept so that process can map names to positions; initialize changes this same map
        // further down.
        this.fieldMap = fieldMap;

        String stepName = parseStepName(stepJson);
        JSONArray fields = parseFields(stepJson, stepName);

        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = (JSONObject) fields.get(i);

            StringTrimAttr attr = new StringTrimAttr();

            // The source must already be in the map, including columns added by earlier specs in
            // this loop, so one spec can trim another spec's output.
            attr.inFieldName = parseInField(field, fieldMap, stepName);
            // The output name must be new. Each output is put into the map at once, so two specs
            // with the same out_field fail here with REPEATED_FIELD_NAME.
            attr.outFieldName = parseOutField(field, fieldMap, stepName);

            attr.trimType = (String) field.get(JSON_KEY_FIELD_TRIM_TYPE);
            // A missing trim_type reads as null, matches none of the three types, and is rejected.
            if (!StringUtils.equals(attr.trimType, TRIM_TYPE_LEFT)
                    && !StringUtils.equals(attr.trimType, TRIM_TYPE_RIGHT)
                    && !StringUtils.equals(attr.trimType, TRIM_TYPE_BOTH)) {
                String error = stepName + ".trimType: " + attr.trimType;
                throw new SqoopException(
                        StepError.INVALID_STEP_PARAMETER, error);
            }

            attrs.add(attr);

            /* add field to field map, appended after the existing fields. */
            SqoopField outField = new SqoopField();
            outField.setName(attr.outFieldName);
            // Positions are 1-based: with 5 fields already mapped, the new column gets position 6.
            outField.setPosition(Long.valueOf(fieldMap.size()) + 1);
            outField.setType(SqoopField.FieldType.FT_VARCHAR);
            fieldMap.put(attr.outFieldName, outField);
        }

        LOG.debug("Input fields: " + fieldMap);
    }

    private static String parseInField(JSONObject json,
            Map<String, SqoopField> fieldMap, String stepName) {

        String inFieldName = (String) json.get(JSON_KEY_FIELD_IN);
        inFieldName = StringUtils.trim(inFieldName);
        if (StringUtils.isBlank(inFieldName)) {
            throw new SqoopException(StepError.NOT_SET_IN_FIELD_NAME,
            "Step: " + stepName);
        }
        if (!fieldMap.containsKey(inFieldName)) {
            throw new SqoopException(StepError.NOT_CONTAIN_FIELD,
            "Step: " + stepName + ", field: " + inFieldName);
        }

        return inFieldName;
    }

    private static String parseOutField(JSONObject json,
            Map<String, SqoopField> fieldMap, String stepName) {

        String outFieldName = (String) json.get(JSON_KEY_FIELD_OUT);
        outFieldName = StringUtils.trim(outFieldName);
        if (StringUtils.isBlank(outFieldName)) {
            throw new SqoopException(
                    StepError.NOT_SET_OUT_FIELD_NAME, "Step: " + stepName);
        }

        if (fieldMap.containsKey(outFieldName)) {
            throw new SqoopException(StepError.REPEATED_FIELD_NAME,
                "Step: " + stepName + ", field: " + outFieldName);
        }

        return outFieldName;
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public boolean process(List<Object> input,
            List<Object> output, Map<TransParametersKey, Object> tranParameters) {
        for (int i = 0; i < attrs.size(); i++) {
            StringTrimAttr attr = attrs.get(i);

            String fieldName = attr.inFieldName;
            SqoopField field = fieldMap.get(fieldName);
            Long position = field.getPosition();

            // Positions are 1-based, so position 3 needs at least 3 elements and reads index 2.
            if (input.size() < position.intValue()) {
                LOG.error(
                        "Input have no enough columns, processing position: {}, total columns: {}",
                        position.intValue(), input.size());
                return false;
            }

            Object obj = input.get(position.intValue() - 1);
            String oldValue = null;
            try {
                // A conversion exception makes the whole row fail instead of propagating.
                oldValue = SqoopField.convertToString(field, obj);
            } catch (Exception e) {
                LOG.error(field.getName() + " convert to string failed");
                return false;
            }
            // A null source value gives a null new column.
            String newValue = doStringTrim(oldValue, attr.trimType);

            // Appends to the input list itself, so the row grows by one element per spec.
            input.add(newValue);
        }

        // Output receives the original columns followed by the trimmed ones.
        output.addAll(input);

        return true;
    }

    /**
     * Returns null both for a null string and for a type other than left, right or both.
     */
    private static String doStringTrim(String inString, String trimType) {
        if (inString == null) {
            LOG.error("Can't trim for null string");
            return null;
        }
        String newValue = "";
        if (StringUtils.equals(trimType, StringTrim.TRIM_TYPE_LEFT)) {
            newValue = StringTrim.ltrim(inString);
        } else if (StringUtils.equals(trimType,
                StringTrim.TRIM_TYPE_RIGHT)) {
            newValue = StringTrim.rtrim(inString);
        } else if (StringUtils.equals(trimType, StringTrim.TRIM_TYPE_BOTH)) {
            newValue = StringTrim.trim(inString);
        } else {
            LOG.error("Unkown trim type: {}", trimType);
            return null;
        }
        return newValue;
    }

    /**
     * Returns true for ' ', '&#92;t', '&#92;r', '&#92;n' and any character
     * that {@link Character#isWhitespace(char)} accepts.
     */
    public static final boolean isSpace(char c) {

        return c == ' ' || c == '\t' || c == '\r' || c == '\n'
                || Character.isWhitespace(c);
    }

    /*
    Strips whitespace from the left end of source
    */
    public static String ltrim(String source) {
        if (source == null)
            return null;
        int from = 0;
        // Example: for "  ab " the loop stops at from=2 and returns "ab ".
        while (from < source.length() && isSpace(source.charAt(from))) {
            from++;
        }

        return source.substring(from);
    }

    /*
    Strips whitespace from the right end of source
    */
    public static String rtrim(String source) {
        if (source == null)
            return null;
        int max = source.length();
        // Example: for "  ab " the loop stops at max=4 and returns "  ab". An all-space string
        // stops at 0 and gives "".
        while (max > 0 && isSpace(source.charAt(max - 1))) {
            max--;
        }

        return source.substring(0, max);
    }

    /**
     * Strips isSpace characters from both ends; a null input stays null.
     */
    public static final String trim(String str) {
        int max, min;

        if (str == null) {
            return null;
        }

        min = 0;
        max = str.length() - 1;
        // Remove all leading blank characters in a string
        while (min <= max && isSpace(str.charAt(min))) {
            min++;
        }
        // Remove all tailing blank characters in a string
        while (max >= 0 && isSpace(str.charAt(max))) {
            max--;
        }
        // For "   " min reaches 3 while max falls to -1, so the empty string is returned. An empty
        // input has max -1 and min 0, which also gives "".
        if (max < min) {
            return "";
        }
        return str.substring(min, max + 1);
    }
}
