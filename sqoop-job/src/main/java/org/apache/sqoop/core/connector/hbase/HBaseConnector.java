package org.apache.sqoop.core.connector.hbase;

import org.apache.sqoop.connector.spi.SqoopConnector;
import org.apache.sqoop.core.connector.hbase.configuration.LinkConfiguration;

/**
 * The HBase connector: a link to an HBase cluster (its ZooKeeper), for the link metadata calls.
 * HBase jobs read and write HBase on the framework side (the job's Hadoop settings name the
 * cluster), so it has no partitioner, extractor or loader of its own.
 */
public class HBaseConnector extends SqoopConnector {

  @Override
  public Class<?> getLinkConfigurationClass() {
    return LinkConfiguration.class;
  }
}
