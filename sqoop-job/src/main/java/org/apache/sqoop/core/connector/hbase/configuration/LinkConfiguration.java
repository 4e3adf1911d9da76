/*
 * Reads a sample of an HBase table for the admin UI. It connects through the link's ZooKeeper
 * settings, takes the table's column-family names and scans at most SAMPLE_ROWS rows, turning each
 * into one text line. The connection, table and scanner are closed after the call, also when it
 * fails.
 */
package org.apache.sqoop.core.connector.hbase.configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.sqoop.json.LinkMetaBean;

/**
 * The link configuration of the HBase connector, with the metadata call of the admin UI
 * (LinkMetaRequestHandler calls it by name). Request key: table.
 */
public class LinkConfiguration {

  private static final int SAMPLE_ROWS = 10;

  public LinkConfig linkConfig = new LinkConfig();

  /**
   * Up to 10 rows of the table, each as "ROWKEY family:qualifier=value ..." (binary bytes
   * escaped as \xNN), and the table's column families.
   */
  public LinkMetaBean.HBaseRecordAndColumnFamily getRecordsByTable(Map<String, String> request) throws IOException {
    // Starts from the HBase defaults on the classpath; only the quorum and, if given, the port are
    // overridden.
    Configuration conf = HBaseConfiguration.create();
    conf.set("hbase.zookeeper.quorum", linkConfig.zookeeperQuorum);
    if (StringUtils.isNotBlank(linkConfig.zookeeperPort)) {
      conf.set("hbase.zookeeper.property.clientPort", linkConfig.zookeeperPort);
    }
    List<String> records = new ArrayList<String>();
    List<String> families = new ArrayList<String>();
    // Try-with-resources closes the scanner, then the table, then the connection. setLimit ends
    // the scan after SAMPLE_ROWS rows, so a large table is not read through.
    try (Connection connection = ConnectionFactory.createConnection(conf);
        Table table = connection.getTable(TableName.valueOf(request.get("table")));
        ResultScanner scanner = table.getScanner(new Scan().setLimit(SAMPLE_ROWS))) {
      // Families come from the descriptor, so they are listed even for an empty table.
      for (ColumnFamilyDescriptor family : table.getDescriptor().getColumnFamilies()) {
        families.add(family.getNameAsString());
      }
      for (Result result : scanner) {
        StringBuilder record = new StringBuilder(Bytes.toStringBinary(result.getRow()));
        for (Cell cell : result.rawCells()) {
          // Cells follow the row key in the order that rawCells gives; row r1 with cell cf:a
          // holding 1 gives "r1 cf:a=1".
          record.append(' ').append(Bytes.toStringBinary(CellUtil.cloneFamily(cell))).append(':')
              .append(Bytes.toStringBinary(CellUtil.cloneQualifier(cell))).append('=')
              .append(Bytes.toStringBinary(CellUtil.cloneValue(cell)));
        }
        records.add(record.toString());
      }
    }
    return new LinkMetaBean.HBaseRecordAndColumnFamily(records, families);
  }
}
