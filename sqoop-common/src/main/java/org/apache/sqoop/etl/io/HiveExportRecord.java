package org.apache.sqoop.etl.io;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row read from a Hive table, as column name to value.
 */
public class HiveExportRecord {

  private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

  public void setField(String name, Object value) {
    fields.put(name, value);
  }

  public Object getFieldValue(String name) {
    return fields.get(name);
  }

  @Override
  public String toString() {
    return fields.toString();
  }
}
