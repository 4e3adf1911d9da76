package org.apache.sqoop.connector.spi;

/**
 * A connector: the code that reaches one kind of store. Registered by name in connectors.properties.
 */
public abstract class SqoopConnector {

  /** The class that a link's forms fill (see ConfigUtils.fromConfigs). */
  public abstract Class<?> getLinkConfigurationClass();
}
