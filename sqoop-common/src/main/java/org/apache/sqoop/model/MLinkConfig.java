package org.apache.sqoop.model;

import java.util.List;

/**
 * The connector's configuration of a link.
 */
public class MLinkConfig extends MConfigList {

  public MLinkConfig(List<MConfig> configs) {
    super(configs);
  }
}
