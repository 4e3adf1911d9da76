package org.apache.sqoop.common;

import java.util.Map;

/**
 * Settings held in a map that can be changed (through the map it was made with).
 */
public class MutableMapContext extends MapContext {

  public MutableMapContext(Map<String, String> options) {
    super(options);
  }
}
