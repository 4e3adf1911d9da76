package org.apache.sqoop.core.connector.hbase.configuration;

/**
 * The link form of the HBase connector: the cluster's ZooKeeper quorum (host,host,..) and client
 * port.
 */
public class LinkConfig {

  public String zookeeperQuorum;

  public String zookeeperPort;
}
