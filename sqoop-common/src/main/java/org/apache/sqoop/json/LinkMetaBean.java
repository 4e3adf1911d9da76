package org.apache.sqoop.json;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * What a link's store holds, as the link metadata calls give it: schemas, tables, fields, sample
 * rows, HBase records and column families. Only what was set is in the JSON.
 */
@SuppressWarnings("unchecked")
public class LinkMetaBean implements JsonBean {

  private List<String> schemas;

  private List<String> tables;

  private List<Field> fields;

  private List<String> sample;

  private HBaseRecordAndColumnFamily hbaseRecordAndColumnFamily;

  public void setSchemas(List<String> schemas) {
    this.schemas = schemas;
  }

  public void setTables(List<String> tables) {
    this.tables = tables;
  }

  public void setFields(List<Field> fields) {
    this.fields = fields;
  }

  public void setSample(List<String> sample) {
    this.sample = sample;
  }

  public void sethbaseRecordAndColumnFamily(HBaseRecordAndColumnFamily hbaseRecordAndColumnFamily) {
    this.hbaseRecordAndColumnFamily = hbaseRecordAndColumnFamily;
  }

  @Override
  public JSONObject extract() {
    JSONObject json = new JSONObject();
    putList(json, "schemas", schemas);
    putList(json, "tables", tables);
    if (fields != null) {
      JSONArray array = new JSONArray();
      for (Field field : fields) {
        array.add(field.extract());
      }
      json.put("fields", array);
    }
    putList(json, "sample", sample);
    if (hbaseRecordAndColumnFamily != null) {
      JSONObject hbase = new JSONObject();
      putList(hbase, "records", hbaseRecordAndColumnFamily.records);
      putList(hbase, "columnFamilies", hbaseRecordAndColumnFamily.columnFamilies);
      json.put("hbaseRecordAndColumnFamily", hbase);
    }
    return json;
  }

  private static void putList(JSONObject json, String key, List<String> list) {
    if (list != null) {
      JSONArray array = new JSONArray();
      array.addAll(list);
      json.put(key, array);
    }
  }

  /**
   * A field (column): its name, its type name as the store calls it, its length (or precision)
   * and scale. The same JSON shape is taken by createTable.
   */
  public static class Field {

    private final String name;

    private final String type;

    private final Integer length;

    private final Integer scale;

    public Field(String name, String type, Integer length, Integer scale) {
      this.name = name;
      this.type = type;
      this.length = length;
      this.scale = scale;
    }

    public JSONObject extract() {
      JSONObject json = new JSONObject();
      json.put("name", name);
      json.put("type", type);
      json.put("length", length);
      json.put("scale", scale);
      return json;
    }
  }

  /**
   * HBase records of a table and its column families.
   */
  public static class HBaseRecordAndColumnFamily {

    private final List<String> records;

    private final List<String> columnFamilies;

    public HBaseRecordAndColumnFamily(List<String> records, List<String> columnFamilies) {
      this.records = records;
      this.columnFamilies = columnFamilies;
    }
  }
}
