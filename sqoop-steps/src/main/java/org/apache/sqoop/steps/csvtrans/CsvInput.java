/*
 * Turns each delimited text line into a list of field values for later steps. initialize reads the
 * step JSON and picks the field separator: the step's own delimiter first, then the
 * "loader.input.field.separator" configuration key, then a comma. It keeps each declared field
 * with its input position in originFields and registers a copy renumbered 1..n in the shared
 * fieldMap. When a file-name field is named, a varchar field for the source file name is
 * registered after them. process splits a line, picks each declared field by its input position,
 * converts it when validation is on, and appends the file name last; it depends on the state
 * initialize sets, so initialize must run first.
 */
package org.apache.sqoop.steps.csvtrans;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.common.StringProcessing;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopField.FieldType;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.TransParametersKey;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CsvInput extends SqoopStep<String, String> {

    private static final Logger LOG = LoggerFactory.getLogger(CsvInput.class);

    // Step JSON parameters
    private static final String JSON_KEY_VALIDATE_FIELD = "validate_field";
    /**
     * Names the field that receives the source file name; when blank, no file-name column is
     * added.
     */
    private static final String JSON_KEY_SOURCE_FILE_NAME = "file_name_as_field";
    private static final String JSON_KEY_IS_ABSOLUTE_NAME = "is_absolute_file_name";

    // Parameters
    private boolean isValidate = true;
    /**
     * Fields with their 1-based positions in the split input line; left empty, process passes
     * every split column through unchanged.
     */
    private List<SqoopField> originFields = new ArrayList<SqoopField>();
    private String fileFiledName = StringUtils.EMPTY;
    boolean isAbsoluteFileName = false;
    /**
     * Built only when fileFiledName is not blank, and then used both for registration and for
     * converting the file name in process.
     */
    private SqoopField fileField = null;
    private String inputSeperator = ",";

    /**
     * Maps the "validate_field" text to a flag; Enum.valueOf is case-sensitive, so only "YES" or
     * "NO" are accepted and any other non-blank value throws IllegalArgumentException.
     */
    private enum VALIDATE_TYPE {
        YES(true), NO(false);

        private final boolean value;

        private VALIDATE_TYPE(boolean value) {
            this.value = value;
        }

        boolean getValue() {
            return value;
        }
    }

    public String getVersion() {
        return "2";
    }

    public CsvInput() {
        setStepType(StepType.CSV_INPUT);
    }

    /**
     * Returns the trimmed name, or null when the key is absent, since StringUtils.trim passes null
     * through.
     */
    private String parseSourceFileName(JSONObject json) {
        String fileName = (String) json.get(JSON_KEY_SOURCE_FILE_NAME);
        return StringUtils.trim(fileName);
    }

    private boolean isAbsoluteFileName(JSONObject json) {
        // Boolean.valueOf yields true only for "true" in any letter case; an absent key or any
        // other text gives false.
        Boolean isAbsolute = Boolean.valueOf((String) json.get(JSON_KEY_IS_ABSOLUTE_NAME));
        if (true == isAbsolute.booleanValue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The caller supplies the position; length -1 matches the default the regular fields get when
     * no length is given.
     */
    private void addFileField(String fileFiledName, long position) {
        fileField = new SqoopField();
        fileField.setName(fileFiledName);
        fileField.setType(FieldType.FT_VARCHAR);
        fileField.setDateFormat(StringUtils.EMPTY);
        fileField.setLength(-1L);
        fileField.setPosition(position);
    }

    public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
        String stepName = parseStepName(stepJson);

        // set field delimiter
        setDelimiter(conf, stepJson, stepName);

        // get validate flag
        this.isValidate = false;
        // Validation is off unless the JSON sets it, overriding the field's initial true.
        String validateStr = (String) stepJson.get(JSON_KEY_VALIDATE_FIELD);
        if (!StringUtils.isBlank(validateStr)) {
            this.isValidate = VALIDATE_TYPE.valueOf(validateStr).getValue();
        }

        // get source file name
        fileFiledName = parseSourceFileName(stepJson);
        isAbsoluteFileName = isAbsoluteFileName(stepJson);
        LOG.info("Source file name: {}", fileFiledName);
        LOG.info("Is absolute file name: {}", isAbsoluteFileName);

        // get input fields
        JSONArray fields = parseFieldsWithoutException(stepJson, stepName);

        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = (JSONObject) fields.get(i);

            SqoopField newField = new SqoopField();

            String fieldName = parseFieldName(field, stepName);
            newField.setName(fieldName);

            Long pos = parseFieldPos(field, stepName, fieldName);
            newField.setPosition(pos);

            // parse and set field type
            newField.setType(FieldType.getFieldTypeByCode((String) field.get("type")));

            String dateFmt = (String) field.get("date_format");
            newField.setDateFormat(dateFmt);

            Long length = (Long) field.get("length");
            if (null == length) {
                length = -1L; // default length
            }
            newField.setLength(length);

            // check field
            checkFieldName(newField, fieldMap, stepName);
            // Runs against the fields collected so far, so it must come before this field is added
            // to originFields.
            checkFieldPos(newField, originFields, stepName);
            checkFieldValue(newField, field, stepName);

            // keep the input position for splitting; later steps see
            // sequential positions.
            originFields.add((SqoopField) newField.clone());
            // Example: two JSON fields at input positions 5 and 2 keep 5 and 2 in originFields for
            // splitting, while fieldMap gets them at positions 1 and 2.
            newField.setPosition((long) (i+1));
            fieldMap.put(fieldName, newField);
        }

        if (StringUtils.isNotBlank(this.fileFiledName)) {
            // Position is one past the map size after the regular fields are added; with three
            // fields in an otherwise empty map it gets position 4.
            this.addFileField(this.fileFiledName, fieldMap.size() + 1);
            // Checked before the put so a name clashing with an existing field is caught.
            this.checkFieldName(fileField, fieldMap, stepName);
            fieldMap.put(fileFiledName, fileField);
        }
    }

    private void setDelimiter(Configuration conf, JSONObject stepJson, String stepName) {
        // set field delimiter
        String inputSeperator = parseDelimiter(stepJson, stepName);
        // This local shadows the field; only a delimiter given in the step JSON is published to
        // stepInfoItems, not the configuration or default one.
        if (StringUtils.isNotEmpty(inputSeperator)) {
            this.inputSeperator = inputSeperator;
            stepInfoItems.put(TransParametersKey.INPUT_FIELD_DELIMITER, inputSeperator);
        } else {
            // use common parameter
            String confFieldDelimiter = conf.get("loader.input.field.separator");
            if (StringUtils.isNotEmpty(confFieldDelimiter)) {
                this.inputSeperator = confFieldDelimiter;
            } else {
                // use default value
                this.inputSeperator = ",";
            }
        }

        // set line delimiter
        String lineSeperator = parseLineDelimiter(stepJson, stepName);
        if (StringUtils.isNotEmpty(lineSeperator)) {
            stepInfoItems.put(TransParametersKey.INPUT_LINE_DELIMITER, lineSeperator);
        }

        // Both values go through processLogInject before logging; the line delimiter may be empty
        // or null here.
        LOG.info("Input delimiter[{}], Line delimiter[{}]",
                StringProcessing.processLogInject(inputSeperator),
                StringProcessing.processLogInject(lineSeperator));
    }

    @Override
    public boolean process(String input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
        // split input string to String array
        String[] fields = (String[]) splitString(input, inputSeperator);

        List<String> inputList = new ArrayList<String>();
        inputList.addAll(Arrays.asList(fields));

        // Without declared fields, the split columns are emitted as raw strings and no validation
        // is applied.
        if (originFields == null || originFields.size() == 0) {
            // add all fields to output
            output.addAll(inputList);
        } else {
            // process fields
            for (SqoopField field : originFields) {
                // convert string to object using field type
                String fieldName = field.getName();
                Long oldPos = field.getPosition();

                // Positions are 1-based: position 4 needs at least four split values, and a line
                // with three fails entirely by returning false.
                if (inputList.size() < oldPos.intValue()) {
                    LOG.error("Input have no enough fields. Field name={}, "
                            + "position={}, total fields={}",
                            new Object[] { fieldName, oldPos, inputList.size() });
                    return false;
                }

                String outStr = inputList.get(oldPos.intValue() - 1);
                Object outObj = outStr;

                // With validation, an empty value becomes null and any other value is converted by
                // field type; without it the raw string is emitted.
                if (isValidate) {
                    outObj = null;
                    if (StringUtils.isNotEmpty(outStr)) {
                        try {
                            outObj = SqoopField.convertToObject(field, outStr);
                        } catch (Exception ex) {
                            LOG.error("Convert to Object failure by using " + field);
                            return false;
                        }
                    }
                }

                output.add(outObj);
            }
        }

        // Appended after all other values, matching the file field's position after the regular
        // fields.
        if (StringUtils.isNotBlank(this.fileFiledName)) {
            String srcFileName = (String) transParameters.get(TransParametersKey.SOURCE_FILE_NAME);
            // Unless absolute names are requested, only the last path element is kept, so
            // "/data/in/a.csv" becomes "a.csv".
            if (isAbsoluteFileName == false
                    && StringUtils.isNotBlank(srcFileName)) {
                srcFileName = (new File(srcFileName)).getName();
            }
            Object outObj = null;
            try {
                outObj = SqoopField.convertToObject(fileField, srcFileName);
            } catch (Exception ex) {
                LOG.error("Convert to Object failure by using " + fileField);
                return false;
            }
            output.add(outObj);
        }

        return true;
    }
}
