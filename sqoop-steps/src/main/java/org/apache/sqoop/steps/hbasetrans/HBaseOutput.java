/*
 * Maps each input row, a list of values addressed by 1-based field positions, onto one HBase
 * record per configured output table, for either plain HBase or Phoenix tables. initialize reads
 * the step JSON into per-table structures that share a table index (names, family and column
 * lists, column order), plus maps for rowkeys, unique families and output fields. It then
 * validates rowkeys and families and publishes the table, family and column lists into
 * stepInfoItems. process needs initialize to have run first; it dispatches on the table type and
 * emits records whose column values line up with the published family and column lists.
 */
package org.apache.sqoop.steps.hbasetrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.phoenix.schema.types.PVarchar;
import org.apache.phoenix.util.ByteUtil;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.HBaseRecord;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.TransParametersKey;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HBaseOutput extends SqoopStep<List<Object>, List<Object>> {
  private static final Logger LOG = LoggerFactory.getLogger(HBaseOutput.class);
  /**
   * Column name that appendFamily adds once per unique family of a Phoenix table; each record
   * pairs it with an empty value.
   */
  private static final String DEFAULT_PHOENIX_COLUMN = "_0";
  /**
   * JSON key of the step option that keeps null inputs as stored empty values instead of marking
   * them for omission.
   */
  private static final String JSON_KEY_STORE_NULL_VALUES = "store_null_column";

  /**
   * Output tables in first-seen order; a table's index here also indexes familyNamesList,
   * columnNamesList and allColumnsList, and becomes the record's table index.
   */
  private List<String> tableNameList = new ArrayList<>();
  /**
   * Per table, the family of every non-rowkey column in field order, one entry per column, so a
   * family can repeat; columnNamesList holds the matching column names at the same positions.
   */
  private List<List<String>> familyNamesList = new ArrayList<>();
  private List<List<String>> columnNamesList = new ArrayList<>();
  /**
   * Rowkey columns per table in field order; checkRowkey requires exactly one for plain HBase and
   * at least one for Phoenix, where they are concatenated.
   */
  private Map<String, List<Column>> rowkeyMap = new HashMap<>();
  /**
   * Table names joined with ';'; familyNames holds each table's unique families joined with ',',
   * with tables joined by ';'. Both are built by setTableAndFamilyNames.
   */
  private String tableNames = "";
  private String familyNames = "";

  private HBaseTableType tableType = HBaseTableType.normal;

  /**
   * When false, a null input is still written as empty bytes but marked true in the record's null
   * mark so it is left out.
   */
  private boolean storeNull = false;

  /**
   * Identifies an output column by table, family and column name; rowkey columns use an empty
   * family. It keys outputFieldMap, so equality and hashing cover all three names.
   */
  private class Column {
    public String table;
    public String family;
    public String column;

    public Column(String table, String family, String column) {
      this.table = table;
      this.family = family;
      this.column = column;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[").append(table).append(", ").append(family).append(", ").append(column).append("]");
      return sb.toString();
    }

    @Override
    public int hashCode() {
      int result = 17; // any prime is ok
      // Each step folds the previous result in twice (result + 37 * result + hash), so the order
      // of table, family and column affects the value.
      result += 37 * result + table.hashCode();
      result += 37 * result + family.hashCode();
      result += 37 * result + column.hashCode();
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof Column)) {
        return false;
      }
      Column other = (Column) obj;
      return (table.equals(other.table)) && (family.equals(other.family)) && (column.equals(other.column));
    }
  }

  /**
   * Per table index, rowkey and non-rowkey columns in field order; process walks this list, so
   * non-rowkey values come out in the order of columnNamesList.
   */
  private List<List<Column>> allColumnsList = new ArrayList<>();

  /**
   * Each table's families without duplicates, in first-use order; used for the Phoenix default
   * columns, the family-name string and checkFamily.
   */
  private Map<String, List<String>> familisMap = new HashMap<>();

  /**
   * Input fields by name, passed to initialize; their positions locate the values in each input
   * row.
   */
  private Map<String, SqoopField> fieldMap;

  /**
   * Per table, the output field configured for each Column, built by parseOutputFields and read
   * for every row.
   */
  private Map<String, Map<Column, SqoopField>> outputFieldMap = new HashMap<String, Map<Column, SqoopField>>();

  public String getVersion() {
    return "1";
  }

  /**
   * Registers a table on first sight by appending empty entries to every per-index list and
   * creating its map entries, so later indexOf and get lookups find them. Repeat calls change
   * nothing and return the existing field map.
   */
  private Map<Column, SqoopField> ensureTable(String tableName) {
    if (!tableNameList.contains(tableName)) {
      tableNameList.add(tableName);
      familyNamesList.add(new ArrayList<String>());
      columnNamesList.add(new ArrayList<String>());
      allColumnsList.add(new ArrayList<Column>());
    }

    if (!rowkeyMap.containsKey(tableName)) {
      rowkeyMap.put(tableName, new ArrayList<Column>());
    }

    if (!familisMap.containsKey(tableName)) {
      List<String> familiesList = new ArrayList<String>();
      familisMap.put(tableName, familiesList);
    }

    if (outputFieldMap.containsKey(tableName)) {
      return outputFieldMap.get(tableName);
    } else {
      Map<Column, SqoopField> tableFieldMap = new HashMap<Column, SqoopField>();
      outputFieldMap.put(tableName, tableFieldMap);
      return tableFieldMap;
    }
  }

  /**
   * Precondition: ensureTable has run for this table; otherwise familisMap.get returns null.
   */
  private void ensureFamily(String tableName, String familyName) {
    List<String> familyList = familisMap.get(tableName);
    if (!familyList.contains(familyName)) {
      familyList.add(familyName);
    }
  }

  public HBaseOutput() {
    setStepType(SqoopStep.StepType.HBASE_OUTPUT);
  }

  private void saveStepInfo() {
    // save to global step information
    stepInfoItems.put(TransParametersKey.HBASE_TABLE_TYPE, tableType);
    stepInfoItems.put(TransParametersKey.HBASE_TABLE_NAMES, tableNames);
    stepInfoItems.put(TransParametersKey.HBASE_FAMILY_NAMES, familyNames);
    stepInfoItems.put(TransParametersKey.HBASE_FAMILY_LIST, familyNamesList);
    stepInfoItems.put(TransParametersKey.HBASE_COLUMN_LIST, columnNamesList);
  }

  /**
   * Builds one output field per JSON field entry and files its Column into either the rowkey or
   * the family/column structures. A field name missing from the input fields, a repeated Column,
   * or a step with no non-rowkey field aborts with a SqoopException.
   */
  private void parseOutputFields(JSONObject stepJson, String timezone) {
    boolean onlyRowkey = true;
    // get fields
    String stepName = parseStepName(stepJson);
    JSONArray fields = parseFields(stepJson, stepName);

    // calculate table count and rowkey count
    for (int i = 0; i < fields.size(); i++) {
      JSONObject field = (JSONObject) fields.get(i);
      String tableName = parseTableName(field, stepName);
      Map<Column, SqoopField> tableFieldMap = ensureTable(tableName);
      int tableIndex = tableNameList.indexOf(tableName);
      // init field
      SqoopField newField = new SqoopField();
      String fieldName = parseFieldName(field, stepName);
      if (!fieldMap.containsKey(fieldName)) {
        String error = stepName + ": " + fieldName;
        throw new SqoopException(StepError.NOT_CONTAIN_FIELD, error);
      }
      newField.setName(fieldName);
      // Boolean.valueOf yields true only for the text true, in any case; a missing or other value
      // makes the field an ordinary column.
      Boolean isRowkey = Boolean.valueOf((String) field.get("is_rowkey"));
      newField.setIsRowkey(isRowkey);
      newField.setType(SqoopField.FieldType.getFieldTypeByCode((String) field.get("type")));
      Long length = (Long) field.get("length");
      // A missing length is stored as -1.
      newField.setLength(length == null ? -1L : length);
      newField.setDateFormat((String) field.get(JSON_KEY_FIELD_DATE_FORMAT));
      newField.setTimezone(timezone);

      // Rowkey fields keep an empty family and use the field name as their column name.
      String familyName = "";
      String columnName = fieldName;
      if (!isRowkey) {
        familyName = parseFamilyName(field, stepName);
        columnName = parseColumnName(field, stepName);
        if (onlyRowkey) {
          onlyRowkey = false;
        }
      }

      // according to table type
      switch (tableType) {
      case phoenix:
        // Phoenix column names are upper-cased with a fixed locale so the result does not depend
        // on the default locale, e.g. name becomes NAME.
        columnName = columnName.toUpperCase(Locale.US);
        break;
      default:
        break;
      }
      newField.setColumnName(columnName);

      Column column = new Column(tableName, familyName, columnName);

      if (isRowkey) {
        rowkeyMap.get(tableName).add(column);
      } else {
        // notify famlly name is in use
        ensureFamily(tableName, familyName);

        // record output table, family names and columns names
        List<String> familyNames = familyNamesList.get(tableIndex);
        List<String> columnNames = columnNamesList.get(tableIndex);
        // Appended for every column, so a family used by two columns appears twice here, while
        // familisMap keeps it once.
        familyNames.add(familyName);
        columnNames.add(columnName);
      }

      // record all of the columns in this table
      if (tableFieldMap.containsKey(column)) {
        throw new SqoopException(StepError.REPEATED_COLUMN_NAME, column.toString());
      }
      checkFieldValue(newField, field, stepName);
      tableFieldMap.put(column, newField);

      // record all columns list
      List<Column> allColumns = allColumnsList.get(tableIndex);
      allColumns.add(column);
    }

    // The flag covers the whole step, so one ordinary column in any table is enough to pass here;
    // per-table gaps are caught by checkFamily.
    if (onlyRowkey) {
      LOG.error("Field error. The {} step contains rowkeys only. Add necessary fields ", stepName);
      throw new SqoopException(StepError.ONLY_ROWKEY, "Step: " + stepName);
    }

    LOG.info("outputFieldMap info: {}", outputFieldMap);
  }

  /**
   * For Phoenix, adds one _0 column for each unique family of each table after the configured
   * columns. processPhoenixTable appends the same number of empty values in the same order,
   * keeping the lists aligned. Example: a table with families f1 and f2 gains (f1, _0) and (f2,
   * _0).
   */
  private void appendFamily() {
    // appends columns to output for Phoenix view
    switch (tableType) {
    case phoenix:
      for (int index = 0; index < tableNameList.size(); index++) {
        List<String> familyNames = familyNamesList.get(index);
        List<String> columnNames = columnNamesList.get(index);
        List<String> uniqueFamilyList = familisMap.get(tableNameList.get(index));
        for (String family : uniqueFamilyList) {
          familyNames.add(family);
          columnNames.add(DEFAULT_PHOENIX_COLUMN);
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Order matters: fieldMap must be set before parseOutputFields looks up names, and appendFamily
   * must run after parsing, so the _0 columns follow the configured ones, and before saveStepInfo
   * publishes the lists. An unknown table_type is logged with the step name and rethrown.
   */
  public void initialize(Configuration conf, JSONObject stepJson, Map<String, SqoopField> fieldMap) {
    this.fieldMap = fieldMap;

    // check step name
    String stepName = parseStepName(stepJson);
    String strTableType = (String) stepJson.get("table_type");
    try {
      tableType = HBaseTableType.getTypeByValue(strTableType);
    } catch (SqoopException e) {
      LOG.error("{} get unknown table type: {}", stepName, strTableType);
      throw e;
    }
    // The configured Phoenix time zone, possibly null, is set on every output field.
    String timezone = conf.get("phoenix.date.timeZone");
    parseOutputFields(stepJson, timezone);
    appendFamily();
    // generate tableNames and familyNames strings
    setTableAndFamilyNames();
    // A missing option yields false.
    storeNull = Boolean.valueOf((String) stepJson.get(JSON_KEY_STORE_NULL_VALUES));
    LOG.info(" Store null values: {} ", storeNull);
    // check hbase table
    checkRowkey();
    checkFamily();
    // save to global step information
    saveStepInfo();
  }

  private void setTableAndFamilyNames() {
    List<String> tempFamilyNameList = new ArrayList<>();
    for (String tableName : tableNameList) {
      List<String> familyNameList = familisMap.get(tableName);
      tempFamilyNameList.add(StringUtils.join(familyNameList, ","));
    }
    tableNames = StringUtils.join(tableNameList, ";");
    familyNames = StringUtils.join(tempFamilyNameList, ";");
    LOG.info("Table names: {}, family names: {}", tableNames, familyNames);
    LOG.info("Rowkey info: {}", rowkeyMap);
  }

  /**
   * Collects every offending table before failing. A table with no rowkey fails first; more than
   * one rowkey is accepted only for Phoenix, whose process concatenates them.
   */
  private void checkRowkey() {
    // Only phoenix table can have multiple rowkey
    boolean multiRowkey = false;
    boolean noRowkey = false;
    StringBuilder muRKStr = new StringBuilder();
    StringBuilder noRKStr = new StringBuilder();
    for (Map.Entry<String, List<Column>> rowkeyEntry : rowkeyMap.entrySet()) {
      switch (rowkeyEntry.getValue().size()) {
      case 1:// normal situation
        break;
      case 0:
        noRowkey = true;
        noRKStr.append(rowkeyEntry.getKey()).append(";");
        break;
      default:
        multiRowkey = true;
        muRKStr.append(rowkeyEntry.getKey()).append(rowkeyEntry.getValue()).append(";");
        break;
      }
    }

    if (noRowkey) {
      LOG.error("Rowkey error, These tables have no rowkey: {}", noRKStr.toString());
      throw new SqoopException(StepError.NOT_SET_ROWKEY, noRKStr.toString());
    }
    // can't have multiple rowkey on normal hbase table
    if (multiRowkey && !tableType.equals(HBaseTableType.phoenix)) {
      LOG.error("Rowkey error, These tables are set more than one rowkey");
      throw new SqoopException(StepError.MORE_THAN_ONE_ROWKEY);
    }
  }

  /**
   * Rejects a table with no family, which happens when all of its fields are rowkeys, and any
   * family name shared by two or more tables. familyCheckMap keeps the last table seen per family
   * and put returns the previous one, so if t1 and t2 both use f the result is f -> {t1, t2}.
   */
  private void checkFamily() {
    Map<String, String> familyCheckMap = new HashMap<>();
    Map<String, Set<String>> sameFamilis = new HashMap<>();
    boolean hasFamily = true;
    List<String> emptyTable = new ArrayList<>();

    for (Map.Entry<String, List<String>> familyEntry : familisMap.entrySet()) {
      String tableName = familyEntry.getKey();
      if (familyEntry.getValue().size() == 0) {
        hasFamily = false;
        emptyTable.add(tableName);
        continue;
      }
      for (String family : familyEntry.getValue()) {
        String preName = familyCheckMap.put(family, tableName);
        if (preName == null) {
          continue;
        }
        Set<String> tables = sameFamilis.get(family);
        if (tables == null) {
          tables = new HashSet<>();
          tables.add(preName);
          sameFamilis.put(family, tables);
        }
        tables.add(tableName);
      }
    }

    if (!hasFamily) {
      LOG.error("Family error. These tables have no family: {}", emptyTable);
      throw new SqoopException(StepError.NOT_SET_FAMILY, emptyTable.toString());
    }

    // a family name may not be used by more than one table
    if (sameFamilis.size() > 0) {
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      for (Map.Entry<String, Set<String>> sameEntry : sameFamilis.entrySet()) {
        sb.append("family(").append(sameEntry.getKey()).append(") in tables:").append(sameEntry.getValue())
            .append(";");
      }
      sb.append("}");
      LOG.error("Family error. Some familes are on different tables: {}", sb);
      throw new SqoopException(StepError.SAME_FAMILY_NAME, sb.toString());
    }
  }

  /**
   * Each of these parse helpers trims the value and rejects a missing or blank one with its own
   * error carrying the step name.
   */
  private static String parseTableName(JSONObject json, String stepName) {
    String tableName = (String) json.get("table");
    tableName = StringUtils.trim(tableName);
    if (StringUtils.isBlank(tableName)) {
      throw new SqoopException(StepError.NOT_SET_TABLE_NAME, "Step: " + stepName);
    }
    return tableName;
  }

  private static String parseFamilyName(JSONObject json, String stepName) {
    String familyName = (String) json.get("family");
    familyName = StringUtils.trim(familyName);
    if (StringUtils.isBlank(familyName)) {
      throw new SqoopException(StepError.NOT_SET_FAMILY_NAME, "Step: " + stepName);
    }
    return familyName;
  }

  private static String parseColumnName(JSONObject json, String stepName) {
    String columnName = (String) json.get("column");
    columnName = StringUtils.trim(columnName);
    if (StringUtils.isBlank(columnName)) {
      throw new SqoopException(StepError.NOT_SET_COLUMN_NAME, "Step: " + stepName);
    }
    return columnName;
  }

  /**
   * Returns false when a row is too short or a value cannot be encoded; records already added for
   * earlier tables stay in output.
   */
  @Override
  public boolean process(List<Object> input, List<Object> output, Map<TransParametersKey, Object> transParameters) {
    switch (tableType) {
    case phoenix:
      return processPhoenixTable(input, output);
    default:
      return processHBaseTable(input, output);
    }
  }

  /**
   * Emits one record per table. Rowkey fields are Phoenix-encoded and concatenated into a single
   * rowkey, and the other fields become column values with null marks. One empty value per unique
   * family then fills the _0 columns added by appendFamily.
   */
  private boolean processPhoenixTable(List<Object> input, List<Object> output) {
    // for output, one table map to one record
    // so, organize column values for all output tables as output
    for (String table : tableNameList) {
      HBaseRecord record = new HBaseRecord();
      byte[] rowkeyValue = new byte[0];
      List<byte[]> columnValues = new ArrayList<>();
      int rowkeyNum = rowkeyMap.get(table).size();
      int rowkeyCount = 0;
      // columnNullMark:
      // true: column not include in output
      // false: column include in output
      List<Boolean> columnNullMark = new ArrayList<>();
      Map<Column, SqoopField> tableFieldMap = outputFieldMap.get(table);
      int tableIdx = tableNameList.indexOf(table);
      List<Column> allColumns = allColumnsList.get(tableIdx);
      // traverse all columns on this table
      for (Column column : allColumns) {
        SqoopField outField = tableFieldMap.get(column);
        SqoopField inField = fieldMap.get(outField.getName());

        boolean isNull = false;
        String dateFormat = inField.getDateFormat();
        // The output field takes the input field's date format on every row before encoding.
        outField.setDateFormat(dateFormat);

        Long position = inField.getPosition();
        // input data are List<Object> array, position start from 1.
        if (input.size() < position.intValue()) {
          LOG.error("Input have no enough columns, processing position: {}, total columns: {}", position, input.size());
          return false;
        }
        Object obj = input.get(position.intValue() - 1);
        byte[] byteVal = new byte[0];
        try {
          // A null becomes an empty string before encoding; with storeNull off it is also marked
          // for omission.
          if (obj == null) {
            obj = "";
            if (!storeNull) {// null values will be omitted
              isNull = true;
            }
          }
          byteVal = SqoopField.encodePhoenixField(outField, obj, false);

        } catch (Exception e) {
          LOG.error("Encoding phoenix field failed: {}", outField);
          return false;
        }

        if (!outField.getIsRowkey()) {
          columnValues.add(byteVal);
          columnNullMark.add(isNull);
        }
        else {
          rowkeyCount++;
          SqoopField.FieldType fieldType = outField.getType();
          // Variable-length rowkey parts are followed by a pad separator unless they are the last
          // rowkey. With rowkeys a then b and a variable-length, the key is a, pad, b; the final
          // part gets no pad.
          if (SqoopField.FieldLenType.VOLATILE.equals(fieldType.getLenghtType()) && rowkeyCount != rowkeyNum) {
            byteVal = ByteUtil.concat(byteVal, SqoopField.FieldType.PAD_CHAR);
          }
          rowkeyValue = ByteUtil.concat(rowkeyValue, byteVal);
          LOG.debug("Encoding phoenix Rowkey: {} {}", table, outField);
        }
      }
      LOG.debug("Encoding phoenix Rowkey");

      List<String> uniqueFamilyList = familisMap.get(table);

      // output columns
      for (int i = 0; i < uniqueFamilyList.size(); i++) {
        columnValues.add(PVarchar.NULL_BYTES);
        // add to record NULL column
        columnNullMark.add(false);
      }
      // End of phoenix table row record.

      // combine each output record
      record.setRowKey(rowkeyValue);
      record.setTableIndex(tableIdx);
      record.setColumnsValue(columnValues);
      record.setColumnNullMark(columnNullMark);
      output.add(record);
    }
    return true;
  }

  /**
   * Emits one record per table with values converted to strings and encoded with the platform
   * default charset; the table's single rowkey value becomes the row key.
   */
  private boolean processHBaseTable(List<Object> input, List<Object> output) {
    // here: for output, one table map to one record
    // so, organize column values for all output tables as output
    for (String table : tableNameList) {
      HBaseRecord record = new HBaseRecord();
      byte[] rowkeyValue = new byte[0];
      List<byte[]> columnValues = new ArrayList<>();

      // columnNullMark:
      // true: column not include in output
      // false: column include in output
      List<Boolean> columnNullMark = new ArrayList<>();
      Map<Column, SqoopField> tableFieldMap = outputFieldMap.get(table);
      int tableIdx = tableNameList.indexOf(table);
      List<Column> allColumns = allColumnsList.get(tableIdx);
      for (Column column : allColumns) {
        SqoopField outField = tableFieldMap.get(column);
        SqoopField inField = fieldMap.get(outField.getName());

        boolean isNull = false;
        Long position = inField.getPosition();
        // input data are List<Object> array, position start from 1.
        if (input.size() < position.intValue()) {
          LOG.error("Input have no enough columns, processing position: {}, total columns: {}", position, input.size());
          return false;
        }
        Object obj = input.get(position.intValue() - 1);
        byte[] newValue = null;
        try {
          if (obj == null) {
            newValue = "".getBytes();
            if (!storeNull) {// null values will be omitted
              isNull = true;
            }
          } else {
            // The input field, not the output field, drives the string conversion.
            newValue = SqoopField.convertToString(inField, obj).getBytes();
          }
        } catch (Exception e) {
          LOG.error("Field convert to string failed: {}", inField);
          return false;
        }
        if (outField.getIsRowkey()) {
          rowkeyValue = newValue;
        } else {
          columnValues.add(newValue);
          columnNullMark.add(isNull);
        }
      }
      // combine one record
      record.setRowKey(rowkeyValue);
      record.setTableIndex(tableIdx);
      record.setColumnsValue(columnValues);
      record.setColumnNullMark(columnNullMark);
      output.add(record);
    }
    return true;
  }
}
