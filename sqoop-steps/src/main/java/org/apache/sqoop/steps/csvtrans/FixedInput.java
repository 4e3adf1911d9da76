/*
 * Splits fixed-width lines into typed field values. initialize reads each field's width, type,
 * date format and length from the step JSON. It registers each field in the shared fieldMap at
 * sequential positions and sums the widths into totalFixedLength, which sizes the FixedSplit
 * chosen by the "fixed_unit" value. process hands the line and source charset to the splitter,
 * then cuts consecutive slices in declared order, each starting where the previous ended, and
 * converts each by its field's type. A line the splitter rejects, a slice past the end, or a
 * failed conversion makes process return false.
 */
package org.apache.sqoop.steps.csvtrans;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopField.FieldType;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.steps.csvtrans.fixedSplit.FixedSplit;
import org.apache.sqoop.steps.csvtrans.fixedSplit.FixedSplitFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedInput extends SqoopStep<String, String> {

    private static final Logger LOG = LoggerFactory.getLogger(FixedInput.class);

    /**
     * Holds one field's width together with the attributes needed to convert its slice.
     */
    private class FixedAttr {
        private Integer fixedLen;
        private String fieldName;
        private FieldType fieldType;
        private Long fieldLength;
        private String fieldFormat;
        private SqoopField sqoopFixedField = null;

        FixedAttr() {
        }

        /**
         * A missing, zero or negative width is invalid and makes parseInputFiled throw
         * INVALID_CHAR_LENGTH.
         */
        private boolean isValidFixedLen() {
            if (fixedLen == null) {
                return false;
            }
            if (fixedLen <= 0) {
                return false;
            }
            return true;
        }

        /**
         * Built once and cached, so the SqoopField put into fieldMap is the same object used for
         * conversion in process, including the position set on it later.
         */
        private SqoopField toSqoopField() {
            if (sqoopFixedField == null) {
                sqoopFixedField = new SqoopField();
                sqoopFixedField.setName(fieldName);
                sqoopFixedField.setDateFormat(fieldFormat);
                sqoopFixedField.setLength(fieldLength);
                sqoopFixedField.setType(fieldType);
            }
            return sqoopFixedField;
        }

        @Override
        public String toString() {
            StringBuffer strb = new StringBuffer();
            strb.append("Fixed Attr[name: ").append(fieldName)
                    .append(", FixedLen: ").append(fixedLen)
                    .append(", Type: ").append(fieldType)
                    .append("]");
            return strb.toString();
        }
    }

    // Parameters
    private List<FixedAttr> attrList = new LinkedList<FixedAttr>();
    private int totalFixedLength = 0;
    private FixedSplit fixedSplit;

    public String getVersion() {
        return "1";
    }

    public FixedInput() {
        setStepType(StepType.FIXED_INPUT);
    }

    public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
        String stepName = parseStepName(stepJson);
        String fixedUnit = (String) stepJson.get("fixed_unit");

        // set line delimiter
        String lineSeperator = parseLineDelimiter(stepJson, stepName);
        if (StringUtils.isNotEmpty(lineSeperator)) {
            stepInfoItems.put(TransParametersKey.INPUT_LINE_DELIMITER, lineSeperator);
        }

        // escapeJava renders control characters such as a newline as visible escapes in the log.
        LOG.info("Input line delimiter[{}]", StringEscapeUtils.escapeJava(lineSeperator));
        parseInputFiled(stepJson, stepName, fieldMap);
        // Must follow parseInputFiled, because the splitter is sized by the total width
        // accumulated there.
        fixedSplit = FixedSplitFactory.getFixedSplit(fixedUnit, totalFixedLength);
    }

    private void parseInputFiled(JSONObject stepJson, String stepName, Map<String, SqoopField> fieldMap) {
        JSONArray fields = parseFields(stepJson, stepName);

        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = (JSONObject) fields.get(i);
            FixedAttr fixedAttr = new FixedAttr();
            String fieldName = parseFieldName(field, stepName);
            fixedAttr.fieldName = fieldName;
            Long fixedLength = (Long) field.get("fixed_length");
            // The JSON long is narrowed to int before validation.
            fixedAttr.fixedLen = (fixedLength == null) ? null : fixedLength.intValue();
            if (!fixedAttr.isValidFixedLen()) {
                throw new SqoopException(StepError.INVALID_CHAR_LENGTH, "Step: " + stepName + ", field: " + fieldName);
            }
            fixedAttr.fieldType = FieldType.getFieldTypeByCode((String) field.get("type"));
            fixedAttr.fieldFormat = (String) field.get("date_format");
            fixedAttr.fieldLength = (Long) field.get("length");
            if (null == fixedAttr.fieldLength) {
                fixedAttr.fieldLength = -1L; // default length
            }

            SqoopField newField = fixedAttr.toSqoopField();

            // check field
            checkFieldName(newField, fieldMap, stepName);
            checkFieldValue(newField, field, stepName);
            // do not need arrange
            newField.setPosition(i + 1L);

            fieldMap.put(fieldName, newField);
            // Example: widths 3 and 5 give a total of 8 passed to the splitter.
            totalFixedLength += fixedAttr.fixedLen;
            attrList.add(fixedAttr);

            LOG.debug("{} add field: {}", stepName, fixedAttr);
        }
    }

    @Override
    public boolean process(String input, List<Object> output,
            Map<TransParametersKey, Object> transParameters) {

        Charset charSet = (Charset) transParameters
                .get(TransParametersKey.SOURCE_ENCODE_TYPE);
        // The charset is taken from the per-line parameters, so the splitter is updated on every
        // call.
        fixedSplit.setCharSet(charSet);
        if (!fixedSplit.setLineAndCheck(input)) {
            return false;
        }

        int startPos = 0;
        for (FixedAttr attr : attrList) {
            // convert string to object using field type
            String outStr = null;
            Object outObj = null;
            try {
                // The second argument is a length: with widths 3 and 5 the slices are 3 units from
                // 0, then 5 units from 3.
                outStr = fixedSplit.substring(startPos, attr.fixedLen);
            } catch (IndexOutOfBoundsException ex) {
                LOG.error("Input have no enough length for {}. "
                        + "Input length:{}, get field[from {}, length {}].",
                        new Object[]{attr.fieldName, input.length(),
                            startPos, attr.fixedLen });
                return false;
            }
            SqoopField fixedField = attr.toSqoopField();
            try {
                outObj = SqoopField.convertToObject(fixedField, outStr);
            } catch (Exception ex) {
                LOG.error("Convert to Object failure by using " + fixedField);
                return false;
            }

            // Advanced only after a successful conversion, keeping the offset equal to the widths
            // of the fields already emitted.
            startPos += attr.fixedLen;
            output.add(outObj);
        }
        return true;
    }
}
