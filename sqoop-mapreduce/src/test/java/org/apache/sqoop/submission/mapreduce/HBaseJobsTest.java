/*
 * Runs HBase jobs against mini ZooKeeper and HBase clusters kept on the local file system, with a
 * Derby database as the JDBC side. setUp starts the clusters and fills the Derby table PEOPLE with
 * three rows, one with a NULL age. It also writes a configuration folder with the link derby and
 * builds settings, the context handed to each job run, carrying the ZooKeeper address, a staging
 * folder and a rowkey flag. Import tests write a job through importJob, run it, and scan the HBase
 * table. Other tests call components directly: the put-list loader, HDFSClient.rename, two
 * ZKClient classes racing on one counter, and HBaseExportRegionBean serialization. The clusters
 * last for the whole class, so each test creates its own table.
 */
package org.apache.sqoop.submission.mapreduce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.phoenix.schema.types.PInteger;
import org.apache.sqoop.common.MapContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.core.SqoopConfiguration;
import org.apache.sqoop.etl.io.DataReader;
import org.apache.sqoop.etl.io.HBaseRecord;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.LoaderContext;
import org.apache.sqoop.job.etl.HBase.HBaseExportRegionBean;
import org.apache.sqoop.job.etl.HBase.HBasePutlistImportLoader;
import org.apache.sqoop.job.etl.HBase.ZKClient;
import org.apache.sqoop.job.mr.hbase.HDFSClient;
import org.apache.sqoop.submission.SubmissionStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HBase jobs run by name as bin/run-job runs them, against an HBase mini cluster: a Derby table
 * imported through put lists and through a bulk load, and an HBase table exported into Derby.
 */
public class HBaseJobsTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * One testing utility for the class, started in setUp and shut down in tearDown. Its
   * Configuration supplies the ZooKeeper address, and the loader test copies it.
   */
  private static final HBaseTestingUtility HBASE = new HBaseTestingUtility();

  private static File conf;

  /**
   * Passed to JobTests.run as the job context in place of SqoopConfiguration's context. Its keys
   * carry the prefix org.apache.sqoop.hadoop.
   */
  private static MapContext settings;

  /**
   * Reads PEOPLE's three columns by position (1 to 3) as id, name and age.
   */
  private static final String DB_IN = "{'class':'DbInput','name':'in','fields':["
      + "{'field_name':'id','position':1,'type':'INTEGER'},{'field_name':'name','position':2,'type':'VARCHAR'},"
      + "{'field_name':'age','position':3,'type':'INTEGER'}]}";

  @BeforeClass
  public static void setUp() throws Exception {
    // HBase on the local file system: no mini DFS (its Hadoop 3.2 server classes don't run on 3.3).
    HBASE.getConfiguration().set("hbase.wal.provider", "filesystem");
    // These settings are read when the cluster starts, so they must be set before it. They switch
    // off the check that write-ahead log streams support hflush/hsync, which local file system
    // streams do not.
    HBASE.getConfiguration().setBoolean("hbase.unsafe.stream.capability.enforce", false);
    HBASE.startMiniZKCluster();
    HBASE.startMiniHBaseCluster();
    conf = folder.newFolder("conf");
    // create=true makes Derby create the database on this first connection; later connections
    // through db() leave it out.
    try (Connection c = DriverManager.getConnection(db() + ";create=true"); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE PEOPLE (ID INT, NAME VARCHAR(20), AGE INT)");
      // bob's AGE is NULL; the import tests expect row 2 to have no age cell.
      s.executeUpdate("INSERT INTO PEOPLE VALUES (1, 'alice', 30), (2, 'bob', NULL), (3, 'carol', 25)");
      s.executeUpdate("CREATE TABLE HB_TARGET (ID VARCHAR(10), NAME VARCHAR(20))");
    }
    JobTests.write(conf, "sqoop.properties", "org.apache.sqoop.repository.dir=repository\n");
    JobTests.write(conf, "connectors.properties", "generic-jdbc-connector=org.apache.sqoop.core.connector.jdbc.GenericJdbcConnector\n");
    JobTests.write(conf, "repository/links/derby.json", "{'connector':'generic-jdbc-connector','linkConfig':{'linkConfig':"
        + "{'jdbcDriver':'org.apache.derby.jdbc.EmbeddedDriver','connectionString':'" + db() + "'}}}");
    System.setProperty(SqoopConfiguration.CONFIG_DIR_PROPERTY, conf.getPath());
    Map<String, String> map = new HashMap<String, String>();
    // The quorum and client port come from the running mini cluster, so jobs reach this ZooKeeper.
    map.put("org.apache.sqoop.hadoop.hbase.zookeeper.quorum", HBASE.getConfiguration().get("hbase.zookeeper.quorum"));
    map.put("org.apache.sqoop.hadoop.hbase.zookeeper.property.clientPort",
        HBASE.getConfiguration().get("hbase.zookeeper.property.clientPort"));
    // Staging folder inside the temporary folder, given as a file: URI.
    map.put("org.apache.sqoop.hadoop.hbase.fs.tmp.dir", new File(folder.getRoot(), "hbase-staging").toURI().toString());
    map.put("org.apache.sqoop.hadoop.record.hbase.rowkey", "true");
    settings = new MapContext(map);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    HBASE.shutdownMiniCluster();
  }

  /**
   * Same Derby path on every call, without create, so jobs and the test see one database.
   */
  private static String db() {
    return "jdbc:derby:" + new File(folder.getRoot(), "db").getPath();
  }

  private static String run(String name) throws Exception {
    return JobTests.run(conf, settings, name, SubmissionStatus.SUCCEEDED);
  }

  /**
   * Defaults: the source is PEOPLE split on ID, and the work folder is "work".
   */
  private static void importJob(String name, String storageType, String tableType, String table) throws IOException {
    importJob(name, storageType, tableType, table, "'PEOPLE','partitionColumn':'ID'", "work");
  }

  /**
   * source is inserted raw after tableName. For example, "'PEOPLE','partitionColumn':'ID'" gives
   * tableName PEOPLE plus a partitionColumn entry beside it. work names the output folder under
   * the temporary root. id becomes the row key, while name and age go to family f under columns
   * name and age.
   */
  private static void importJob(String name, String storageType, String tableType, String table, String source, String work)
      throws IOException {
    JobTests.write(conf, "repository/jobs/" + name + ".json", "{'type':'IMPORT','link':'derby',"
        + "'connectorJobConfig':{'table':{'tableName':" + source + "}},"
        + "'frameworkJobConfig':{'output':{'storageType':'" + storageType + "','outputDirectory':'"
        + new File(folder.getRoot(), work).toURI() + "'},'throttling':{'extractors':2}},"
        + "'transformation':[" + DB_IN + ",{'class':'HBaseOutput','name':'out','table_type':'" + tableType + "','fields':["
        + "{'field_name':'id','table':'" + table + "','is_rowkey':'true','type':'INTEGER'},"
        + "{'field_name':'name','table':'" + table + "','family':'f','column':'name','type':'VARCHAR'},"
        + "{'field_name':'age','table':'" + table + "','family':'f','column':'age','type':'INTEGER'}]}]}");
  }

  /** Row key and the family f's columns of each row, in row order. */
  private static List<String> scan(String table) throws IOException {
    List<String> rows = new ArrayList<String>();
    try (Table t = HBASE.getConnection().getTable(TableName.valueOf(table)); ResultScanner scanner = t.getScanner(new Scan())) {
      for (Result result : scanner) {
        // toStringBinary escapes non-printable bytes as \xNN, so binary keys still print.
        StringBuilder row = new StringBuilder(Bytes.toStringBinary(result.getRow()));
        // A Result's cells come sorted by qualifier, so age precedes name, as in "1 age=30
        // name=alice".
        for (Cell cell : result.rawCells()) {
          row.append(' ').append(Bytes.toString(CellUtil.cloneQualifier(cell))).append('=')
              .append(Bytes.toStringBinary(CellUtil.cloneValue(cell)));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  @Test
  public void importsTableIntoHBaseWithPutLists() throws Exception {
    // The job writes into a table that exists beforehand with family f.
    HBASE.createTable(TableName.valueOf("people"), "f");
    importJob("import_putlist", "HBASE_PUTLIST", "normal", "people");
    String printed = run("import_putlist");
    assertTrue(printed, printed.contains("Target: HBASE:people:f") && printed.contains("ROWS_WRITTEN: 3"));
    // Row 2 has only name: the NULL age writes no cell.
    assertEquals("[1 age=30 name=alice, 2 name=bob, 3 age=25 name=carol]", scan("people").toString());
  }

  /** The source table is missing: the map task fails, and the job ends although its work folder was never made. */
  @Test(timeout = 120000)
  public void failedPutListImportIntoMissingFolderEndsFailed() throws Exception {
    HBASE.createTable(TableName.valueOf("people_failed"), "f");
    // The source 'NO_SUCH_TABLE' does not exist, and the work folder "not_there" is never created.
    importJob("import_failed", "HBASE_PUTLIST", "normal", "people_failed", "'NO_SUCH_TABLE'", "not_there");
    String printed = JobTests.run(conf, settings, "import_failed", SubmissionStatus.FAILED);
    // (?s) lets . match newlines, so the exception text and the table name may sit anywhere in
    // multi-line output.
    assertTrue(printed, printed.matches("(?s).*Exception: .*NO_SUCH_TABLE.*"));
  }

  @Test
  public void importsIntoPhoenixTableWithEncodedRowKeys() throws Exception {
    HBASE.createTable(TableName.valueOf("PHX"), "f");
    // With table_type phoenix the test expects the row key and integer cells in PInteger encoding,
    // and the qualifiers in capitals (NAME, AGE).
    importJob("import_phoenix", "HBASE_PUTLIST", "phoenix", "PHX");
    run("import_phoenix");
    try (Table t = HBASE.getConnection().getTable(TableName.valueOf("PHX"))) {
      // PInteger's encoding keeps numeric order for positive values, so the first row scanned is
      // id 1.
      Result first = t.getScanner(new Scan()).next();
      assertArrayEquals(PInteger.INSTANCE.toBytes(1), first.getRow());
      assertEquals("alice", Bytes.toString(first.getValue(Bytes.toBytes("f"), Bytes.toBytes("NAME"))));
      assertArrayEquals(PInteger.INSTANCE.toBytes(30), first.getValue(Bytes.toBytes("f"), Bytes.toBytes("AGE")));
    }
  }

  @Test
  public void bulkLoadsTableIntoHBase() throws Exception {
    // The split key "2" makes two regions: row 1 falls before it, and rows 2 and 3 fall in the
    // second region.
    HBASE.createTable(TableName.valueOf("bulk"), new byte[][] {Bytes.toBytes("f")}, new byte[][] {Bytes.toBytes("2")});
    importJob("import_bulk", "HBASE_BULKLOAD", "normal", "bulk");
    String printed = run("import_bulk");
    assertTrue(printed, printed.contains("ROWS_WRITTEN: 3"));
    assertEquals("[1 age=30 name=alice, 2 name=bob, 3 age=25 name=carol]", scan("bulk").toString());
    // the row keys written, each as its length and its bytes, in files of the reducers
    long recorded = 0;
    // Walks the whole work folder. Only files named rowkey* under a /bulk/ path add their length;
    // everything else adds 0.
    for (File file : Files.walk(new File(folder.getRoot(), "work").toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
      recorded += file.getName().startsWith("rowkey") && file.getPath().contains("/bulk/") ? file.length() : 0;
    }
    // The keys are the one-character strings "1", "2" and "3", as the scan shows, so each recorded
    // key takes 4 + 1 = 5 bytes, 15 for three rows.
    assertEquals(3 * (4 + 1), recorded);
  }

  /** Loads records of the form {table index, row key, HBaseRecord of one column} into the put-list table "listed". */
  private static void load(Configuration conf, final int... tableIndexes) throws Exception {
    // Target table, family and column for the loader, read from the configuration under these
    // keys.
    conf.set("loader.job.hbase.table.name", "listed");
    conf.set("loader.job.hbase.families.name.key", "f");
    conf.set("loader.job.hbase.columns.name.key", "name");
    // One record is produced per table index; when the indexes run out, readArrayRecord returns
    // null, which ends the input.
    final Iterator<Integer> next = Arrays.stream(tableIndexes).iterator();
    DataReader reader = new DataReader() {
      // Counts records across calls, so keys and values follow record order, including a record
      // that fails or is skipped: r0/n0, r1/n1, r2/n2.
      private int row;

      @Override
      public Object[] readArrayRecord() {
        if (!next.hasNext()) {
          return null;
        }
        HBaseRecord record = new HBaseRecord();
        record.setColumnsValue(Collections.singletonList(Bytes.toBytes("n" + row)));
        record.setColumnNullMark(Collections.singletonList(false));
        // row++ runs only after "n" + row is built, so a record's key and value share one number.
        return new Object[] {next.next(), Bytes.toBytes("r" + row++), record};
      }

      @Override
      public String readCsvRecord() {
        return null;
      }

      @Override
      public void setSkippedRows(long skippedRows) {
      }
    };
    // With an empty prefix, the loader reads the configuration keys exactly as set above.
    new HBasePutlistImportLoader().load(new LoaderContext(new PrefixContext(conf, ""), reader, null), "", "");
  }

  /**
   * A record of a table index with no table fails the load, or, with bad rows tolerated, is skipped and the rows
   * after it are loaded.
   */
  @Test
  public void putListLoaderFailsOrSkipsRecordOfUnknownTable() throws Exception {
    HBASE.createTable(TableName.valueOf("listed"), "f");
    try {
      // Only index 0 names a table, so the second record (index 1) is the one expected to fail.
      load(new Configuration(HBASE.getConfiguration()), 0, 1, 0);
      fail("loaded a record of table index 1");
    } catch (SqoopException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("index 1"));
    }
    Configuration tolerant = new Configuration(HBASE.getConfiguration());
    // With a dirty-data folder set, the same input is expected to load, skipping the index-1
    // record.
    tolerant.set("loader.job.dirty.data.home", folder.getRoot().getPath());
    load(tolerant, 0, 1, 0);
    // r1 belonged to the skipped record; r0 and r2 on either side of it are written.
    assertEquals("[r0 name=n0, r2 name=n2]", scan("listed").toString());
  }

  /** A rename onto a folder that exists moves nothing, and says so. */
  @Test
  public void renameOntoExistingFolderReportsNothingMoved() throws Exception {
    File source = folder.newFile("rename-source");
    File target = folder.newFolder("rename-target");
    boolean renamed = new HDFSClient(new Configuration()).rename(new Path(source.toURI()), new Path(target.toURI()));
    // Ties the returned value to the file system: renamed must be true exactly when the source no
    // longer exists.
    assertEquals(!source.exists(), renamed);
  }

  /** Two clients, one of each ZooKeeper client class, raising one counter node at the same time lose no increment. */
  @Test(timeout = 120000)
  public void zooKeeperCounterKeepsConcurrentIncrements() throws Exception {
    // Address of the mini ZooKeeper that both clients use.
    final String quorum = "127.0.0.1:" + HBASE.getZkCluster().getClientPort();
    // Two threads, so the two clients increment at the same time.
    ExecutorService pool = Executors.newFixedThreadPool(2);
    try {
      Future<?> etl = pool.submit(new Callable<Void>() {
        @Override
        public Void call() {
          ZKClient client = new ZKClient();
          // Both clients get the same address, timeout, root and name, so they raise the same
          // node.
          client.initialize(quorum, 30000, "/sqoop-test", "counter");
          for (int i = 0; i < 100; i++) {
            client.createOrUpdateNode("hits");
          }
          client.close();
          return null;
        }
      });
      Future<?> mr = pool.submit(new Callable<Void>() {
        @Override
        public Void call() {
          org.apache.sqoop.job.mr.hbase.ZKClient client = new org.apache.sqoop.job.mr.hbase.ZKClient();
          client.initialize(quorum, 30000, "/sqoop-test", "counter");
          for (int i = 0; i < 100; i++) {
            client.createOrUpdateNode("hits");
          }
          client.close();
          return null;
        }
      });
      // get() rethrows any client failure as ExecutionException, which fails the test.
      etl.get();
      mr.get();
    } finally {
      pool.shutdown();
    }
    ZKClient reader = new ZKClient();
    reader.initialize(quorum, 30000, "/sqoop-test", "counter");
    // 200 = 2 clients × 100 increments; any lost update leaves a smaller number.
    assertEquals("200", reader.getNodeData("HITS"));
    reader.close();
  }

  /** Region borders on binary row keys, and more regions than one scanner batch. */
  @Test
  public void exportsHBaseTableIntoJdbcTable() throws Exception {
    byte[] border = {(byte) 0xC8};
    try (Table t = HBASE.createTable(TableName.valueOf("src"), new byte[][] {Bytes.toBytes("d")}, new byte[][] {border})) {
      for (String[] row : new String[][] {{"k1", "ann"}, {"k2", "ben"}, {"\u00c9k3", "cid"}}) {
        t.put(new Put(row[0].getBytes(StandardCharsets.ISO_8859_1)).addColumn(Bytes.toBytes("d"), Bytes.toBytes("n"),
            Bytes.toBytes(row[1])));
      }
    }
    // The export reads family d of src. The key field is the row key, and name comes from column
    // d:n.
    JobTests.write(conf, "repository/jobs/export_hbase.json", "{'type':'EXPORT','link':'derby',"
        + "'connectorJobConfig':{'table':{'tableName':'HB_TARGET'}},"
        + "'frameworkJobConfig':{'input':{'sourceType':'HBASE'},'throttling':{'extractors':2}},"
        + "'transformation':[{'class':'HBaseInput','name':'in','table':'src','table_type':'normal','fields':["
        + "{'field_name':'key','is_rowkey':'true','column':'key','type':'VARCHAR'},"
        + "{'field_name':'name','family':'d','column':'n','type':'VARCHAR'}]}]}");
    String printed = run("export_hbase");
    assertTrue(printed, printed.contains("Source: HBASE:src:d") && printed.contains("ROWS_WRITTEN: 3"));
    List<String> rows = new ArrayList<String>();
    try (Connection c = DriverManager.getConnection(db()); Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT NAME FROM HB_TARGET ORDER BY NAME")) {
      while (rs.next()) {
        rows.add(rs.getString(1));
      }
    }
    // Ordered by NAME, so the rows from both regions appear in a fixed order.
    assertEquals("[ann, ben, cid]", rows.toString());

    // Round-trips a region bean through write and readFields, with a binary start key and an empty
    // end key; the start key's bytes must come back unchanged.
    DataOutputBuffer out = new DataOutputBuffer();
    new HBaseExportRegionBean("src", border, new byte[0]).write(out);
    DataInputBuffer in = new DataInputBuffer();
    in.reset(out.getData(), out.getLength());
    HBaseExportRegionBean read = new HBaseExportRegionBean();
    read.readFields(in);
    assertArrayEquals(border, read.getStartKey());
  }
}
