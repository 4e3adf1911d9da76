package org.apache.sqoop.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One form of a configuration: its name and its inputs, each a field name and its value as text.
 */
public class MConfig {

  private final String name;

  private final Map<String, String> inputs;

  public MConfig(String name, Map<String, String> inputs) {
    this.name = name;
    this.inputs = inputs == null ? new LinkedHashMap<String, String>() : inputs;
  }

  public String getName() {
    return name;
  }

  public Map<String, String> getInputs() {
    return inputs;
  }
}
