/*
 * Keeps a link's name, its connector's name and the connector's link configuration in final
 * fields; Repository.getLink builds it from a links/NAME.json file.
 */
package org.apache.sqoop.model;

/**
 * A link: a named connection to a store, through a connector.
 */
public class MLink {

  private final String name;

  private final String connectorName;

  private final MLinkConfig connectorLinkConfig;

  /**
   * No argument is checked, so any of the three may be null.
   */
  public MLink(String name, String connectorName, MLinkConfig connectorLinkConfig) {
    this.name = name;
    this.connectorName = connectorName;
    this.connectorLinkConfig = connectorLinkConfig;
  }

  public String getName() {
    return name;
  }

  public String getConnectorName() {
    return connectorName;
  }

  public MLinkConfig getConnectorLinkConfig() {
    return connectorLinkConfig;
  }
}
