package org.apache.sqoop.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings held in a map that can be changed.
 */
public class MutableMapContext extends MapContext {

  public MutableMapContext() {
    super(new HashMap<String, String>());
  }

  public MutableMapContext(Map<String, String> options) {
    super(options);
  }

  public void setString(String key, String value) {
    options.put(key, value);
  }
}
