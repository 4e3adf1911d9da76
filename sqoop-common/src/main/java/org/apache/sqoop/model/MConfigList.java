/*
 * Holds a configuration's forms in a list; a null argument becomes an empty ArrayList, so
 * getConfigs never returns null.
 */
package org.apache.sqoop.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The forms of one configuration.
 */
public class MConfigList {

  private final List<MConfig> configs;

  public MConfigList(List<MConfig> configs) {
    this.configs = configs == null ? new ArrayList<MConfig>() : configs;
  }

  public List<MConfig> getConfigs() {
    return configs;
  }
}
