/*
 * Starts an HBase mini cluster on the local file system with a two-family table, then points an
 * HBase link at its ZooKeeper quorum and client port and starts the Sqoop server. The test reads
 * the table's records and column families through the link metadata endpoint.
 */
package org.apache.sqoop.server;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Link metadata of an HBase link over HTTP: rows and column families of a table of an HBase mini
 * cluster.
 */
public class HBaseLinkMetaTest extends ServerFixture {

  private static final HBaseTestingUtility HBASE = new HBaseTestingUtility();

  @BeforeClass
  public static void start() throws Exception {
    // HBase on the local file system: no mini DFS (its Hadoop 3.2 server classes don't run on 3.3).
    HBASE.getConfiguration().set("hbase.wal.provider", "filesystem");
    // Turns off HBase's check that the WAL output stream supports hflush and hsync, which the
    // local file system stream would fail.
    HBASE.getConfiguration().setBoolean("hbase.unsafe.stream.capability.enforce", false);
    HBASE.startMiniZKCluster();
    HBASE.startMiniHBaseCluster();
    // Table people has families f and g; one row goes into each family.
    try (Table table = HBASE.createTable(TableName.valueOf("people"), new String[] {"f", "g"})) {
      table.put(new Put(Bytes.toBytes("r1")).addColumn(Bytes.toBytes("f"), Bytes.toBytes("name"), Bytes.toBytes("ann")));
      // A row key byte that is not printable text; the reply must show it escaped as \xC8 instead
      // of raw.
      table.put(new Put(new byte[] {(byte) 0xC8}).addColumn(Bytes.toBytes("g"), Bytes.toBytes("age"), Bytes.toBytes("7")));
    }
    writeConf(freePort());
    // The ZooKeeper quorum and client port are read from the mini cluster's configuration, since
    // they are chosen when it starts.
    write("repository/links/hb.json", "{\"name\": \"hb\", \"connector\": \"hbase-connector\", \"linkConfig\": {\"linkConfig\":"
        + " {\"zookeeperQuorum\": \"" + HBASE.getConfiguration().get("hbase.zookeeper.quorum") + "\", \"zookeeperPort\": \""
        + HBASE.getConfiguration().get("hbase.zookeeper.property.clientPort") + "\"}}}");
    startServer();
  }

  @AfterClass
  public static void stop() throws Exception {
    HBASE.shutdownMiniCluster();
  }

  @Test
  public void readsRecordsAndColumnFamiliesOfTable() throws Exception {
    JSONObject hbase = (JSONObject) call("GET", "hb?op=getRecordsByTable&table=people", null).json.get("hbaseRecordAndColumnFamily");
    // Each record is given as row key, then family:qualifier=value, e.g. r1 f:name=ann.
    assertEquals(Arrays.asList("r1 f:name=ann", "\\xC8 g:age=7"), hbase.get("records"));
    assertEquals(Arrays.asList("f", "g"), hbase.get("columnFamilies"));
  }
}
