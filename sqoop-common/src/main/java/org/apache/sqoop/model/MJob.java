package org.apache.sqoop.model;

/**
 * A job: it moves data between a link and the framework's side (HDFS, Hive, HBase, ClickHouse),
 * through the transformation steps.
 */
public class MJob {

  /** IMPORT reads the link and writes the framework's side; EXPORT does the reverse. */
  public static enum Type {
    IMPORT, EXPORT
  }

  private final String name;

  private final Type type;

  private final String linkName;

  private final MConfigList connectorJobConfig;

  private final MConfigList frameworkJobConfig;

  private final String transformation;

  public MJob(String name, Type type, String linkName, MConfigList connectorJobConfig,
              MConfigList frameworkJobConfig, String transformation) {
    this.name = name;
    this.type = type;
    this.linkName = linkName;
    this.connectorJobConfig = connectorJobConfig;
    this.frameworkJobConfig = frameworkJobConfig;
    this.transformation = transformation;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  public String getLinkName() {
    return linkName;
  }

  public MConfigList getConnectorJobConfig() {
    return connectorJobConfig;
  }

  public MConfigList getFrameworkJobConfig() {
    return frameworkJobConfig;
  }

  /** The steps as a JSON array text. */
  public String getTransformation() {
    return transformation;
  }
}
