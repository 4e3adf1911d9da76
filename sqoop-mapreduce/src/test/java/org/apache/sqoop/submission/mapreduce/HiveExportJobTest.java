/*
 * Runs EXPORT jobs from a Hive table into Derby. setUp starts a Hive metastore in a daemon thread
 * on a loopback port, backed by its own Derby database. It registers two external tables there:
 * people, partitioned by city with text partitions Rome (alice, carol) and Oslo (bob), and seq,
 * declared as sequence files but holding plain text. setUp also creates the Derby target tables,
 * and a configuration folder with the link people and the metastore address. Each test writes a
 * job with a HiveInput step, runs it by name, and checks the target table or the expected FAILED
 * status.
 */
package org.apache.sqoop.submission.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.security.HadoopThriftAuthBridge;
import org.apache.sqoop.core.SqoopConfiguration;
import org.apache.sqoop.submission.SubmissionStatus;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EXPORT of a partitioned Hive table (text files; its metastore runs in the test on Derby and
 * serves on loopback) into a Derby table, run by name as bin/run-job runs it.
 */
public class HiveExportJobTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static File conf;

  /**
   * JDBC URL of the target database without create. The link and the checking queries both use it.
   */
  private static String db;

  @BeforeClass
  public static void setUp() throws Exception {
    conf = folder.newFolder("conf");
    db = "jdbc:derby:" + new File(folder.getRoot(), "db").getPath();
    try (Connection c = DriverManager.getConnection(db + ";create=true"); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE TARGET (ID INT, NAME VARCHAR(20), CITY VARCHAR(10))");
      s.executeUpdate("CREATE TABLE TARGET_CAPS (ID INT, NAME VARCHAR(20), CITY VARCHAR(10))");
      s.executeUpdate("CREATE TABLE TARGET_SEQ (ID INT, NAME VARCHAR(20))");
    }
    HiveConf hiveConf = new HiveConf();
    // The metastore keeps its catalogue in a separate Derby database, created on first use.
    // autoCreateAll builds its schema tables, and with verification off that freshly built schema
    // is accepted.
    hiveConf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:" + new File(folder.getRoot(), "metastore").getPath() + ";create=true");
    hiveConf.set("datanucleus.schema.autoCreateAll", "true");
    hiveConf.set("hive.metastore.schema.verification", "false");
    hiveConf.set("hive.metastore.warehouse.dir", new File(folder.getRoot(), "warehouse").toURI().toString());
    hiveConf.set("hive.metastore.thrift.bind.host", "127.0.0.1");
    // Binds port 0 on loopback to get a free port number, then releases it for the metastore.
    final int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    // Copied before hive.metastore.uris is set below, so only the client-side hiveConf carries the
    // URIs.
    final HiveConf serverConf = new HiveConf(hiveConf);
    Thread server = new Thread() {
      @Override
      public void run() {
        try {
          // startMetaStore keeps serving and does not return, which is why it runs in its own
          // thread.
          HiveMetaStore.startMetaStore(port, HadoopThriftAuthBridge.getBridge(), serverConf);
        } catch (Throwable e) {
          throw new IllegalStateException(e);
        }
      }
    };
    // Daemon thread, so the server, which no teardown stops, does not keep the JVM alive.
    server.setDaemon(true);
    server.start();
    String uris = "thrift://127.0.0.1:" + port;
    hiveConf.set("hive.metastore.uris", uris);
    // The client below connects right after the thread starts, without waiting; up to 30 retries
    // give the server time to come up.
    hiveConf.set("hive.metastore.connect.retries", "30");
    // Jobs get the dirty-data folder and the metastore URIs through sqoop.properties, under the
    // org.apache.sqoop.hadoop prefix.
    JobTests.write(conf, "sqoop.properties", "org.apache.sqoop.repository.dir=repository\n"
        + "org.apache.sqoop.hadoop.loader.job.dirty.data.home=" + new File(folder.getRoot(), "dirty").toURI() + "\n"
        + "org.apache.sqoop.hadoop.hive.metastore.uris=" + uris + "\n");
    JobTests.write(conf, "connectors.properties", "generic-jdbc-connector=org.apache.sqoop.core.connector.jdbc.GenericJdbcConnector\n");
    JobTests.write(conf, "repository/links/people.json", "{'connector':'generic-jdbc-connector','linkConfig':{'linkConfig':"
        + "{'jdbcDriver':'org.apache.derby.jdbc.EmbeddedDriver','connectionString':'" + db + "'}}}");
    System.setProperty(SqoopConfiguration.CONFIG_DIR_PROPERTY, conf.getPath());

    File location = folder.newFolder("people");
    HiveMetaStoreClient client = new HiveMetaStoreClient(hiveConf);
    try {
      // Columns id int and name string, text input, and LazySimpleSerDe with ',' as the field
      // delimiter, so "1,alice" reads as id 1, name alice.
      StorageDescriptor sd = new StorageDescriptor(Arrays.asList(new FieldSchema("id", "int", null),
          new FieldSchema("name", "string", null)), location.toURI().toString(), "org.apache.hadoop.mapred.TextInputFormat",
          "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat", false, -1,
          new SerDeInfo(null, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", Collections.singletonMap("field.delim", ",")),
          null, null, new HashMap<String, String>());
      // city is a partition key, separate from the storage columns, and the table is external, so
      // its files live at location.
      Table table = new Table("people", "default", "test", 0, 0, 0, sd,
          Collections.singletonList(new FieldSchema("city", "string", null)), new HashMap<String, String>(), null, null,
          "EXTERNAL_TABLE");
      client.createTable(table);
      // Each pair is a partition value and the text of that partition's file.
      String[][] rows = {{"Rome", "1,alice\n3,carol\n"}, {"Oslo", "2,bob\n"}};
      for (String[] partition : rows) {
        // Each partition gets its own city=<value> folder and a copy of the table's descriptor
        // pointing at that folder.
        File dir = new File(location, "city=" + partition[0]);
        dir.mkdirs();
        Files.write(new File(dir, "part-0").toPath(), partition[1].getBytes(StandardCharsets.UTF_8));
        StorageDescriptor partitionSd = new StorageDescriptor(sd);
        partitionSd.setLocation(dir.toURI().toString());
        client.add_partition(new Partition(Collections.singletonList(partition[0]), "default", "people", 0, 0,
            partitionSd, new HashMap<String, String>()));
      }
      // A table declared as sequence files whose one file holds plain text: its split can't be read.
      File seq = folder.newFolder("seq");
      Files.write(new File(seq, "part-0").toPath(), "4,dave\n".getBytes(StandardCharsets.UTF_8));
      StorageDescriptor seqSd = new StorageDescriptor(sd);
      seqSd.setLocation(seq.toURI().toString());
      // Sequence-file input over a plain text file, so reading the split fails. The table has no
      // partitions.
      seqSd.setInputFormat("org.apache.hadoop.mapred.SequenceFileInputFormat");
      seqSd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat");
      client.createTable(new Table("seq", "default", "test", 0, 0, 0, seqSd, Collections.<FieldSchema>emptyList(),
          new HashMap<String, String>(), null, null, "EXTERNAL_TABLE"));
    } finally {
      client.close();
    }
  }

  @Test
  public void exportsHiveTableIntoTable() throws Exception {
    // In Java, \\' yields \' inside the single-quoted JSON, so the filter reads city='Rome'.
    JobTests.write(conf, "repository/jobs/export_hive.json", "{'type':'EXPORT','link':'people',"
        + "'connectorJobConfig':{'table':{'tableName':'TARGET'}},"
        + "'frameworkJobConfig':{'input':{'sourceType':'HIVE','hiveInstance':'hive1'},'throttling':{'extractors':2}},"
        + "'transformation':[{'class':'HiveInput','name':'in','table':'people','database':'default',"
        + "'filter':'city=\\'Rome\\'','fields':[{'field_name':'id','type':'INTEGER'},"
        + "{'field_name':'name','type':'VARCHAR','length':20},{'field_name':'city','type':'VARCHAR','length':10}]}]}");
    String printed = JobTests.run(conf, SqoopConfiguration.getInstance().getContext(), "export_hive",
        SubmissionStatus.SUCCEEDED);
    // 2 rows: the Rome partition holds alice and carol, and bob in Oslo is filtered out.
    assertTrue(printed, printed.contains("Target: JDBC:TARGET") && printed.contains("ROWS_WRITTEN: 2"));

    List<String> rows = new ArrayList<String>();
    try (Connection c = DriverManager.getConnection(db); Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT ID, NAME, CITY FROM TARGET ORDER BY ID")) {
      while (rs.next()) {
        rows.add(rs.getInt(1) + ":" + rs.getString(2) + ":" + rs.getString(3));
      }
    }
    // CITY is filled from the partition value, which is not a column of the files.
    assertEquals("[1:alice:Rome, 3:carol:Rome]", rows.toString());
  }

  @Test
  public void exportsFieldsNamedInCapitals() throws Exception {
    // Hive keeps column names in lower case; the transformation names them as the user wrote them.
    JobTests.write(conf, "repository/jobs/export_hive_caps.json", "{'type':'EXPORT','link':'people',"
        + "'connectorJobConfig':{'table':{'tableName':'TARGET_CAPS'}},"
        + "'frameworkJobConfig':{'input':{'sourceType':'HIVE','hiveInstance':'hive1'},'throttling':{'extractors':2}},"
        + "'transformation':[{'class':'HiveInput','name':'in','table':'people','database':'default',"
        + "'filter':'city=\\'Oslo\\'','fields':[{'field_name':'ID','type':'INTEGER'},"
        + "{'field_name':'NAME','type':'VARCHAR','length':20},{'field_name':'CITY','type':'VARCHAR','length':10}]}]}");
    // Only bob is in Oslo, so TARGET_CAPS should get one row.
    JobTests.run(conf, SqoopConfiguration.getInstance().getContext(), "export_hive_caps", SubmissionStatus.SUCCEEDED);
    try (Connection c = DriverManager.getConnection(db); Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT ID, NAME, CITY FROM TARGET_CAPS")) {
      assertTrue(rs.next());
      assertEquals("2:bob:Oslo", rs.getInt(1) + ":" + rs.getString(2) + ":" + rs.getString(3));
    }
  }

  @Test
  public void splitThatCannotBeReadFailsTheJob() throws Exception {
    JobTests.write(conf, "repository/jobs/export_hive_seq.json", "{'type':'EXPORT','link':'people',"
        + "'connectorJobConfig':{'table':{'tableName':'TARGET_SEQ'}},"
        + "'frameworkJobConfig':{'input':{'sourceType':'HIVE','hiveInstance':'hive1'},'throttling':{'extractors':1}},"
        + "'transformation':[{'class':'HiveInput','name':'in','table':'seq','database':'default',"
        + "'fields':[{'field_name':'id','type':'INTEGER'},{'field_name':'name','type':'VARCHAR','length':20}]}]}");
    // Its rows can't be exported: the job fails rather than succeed without them.
    JobTests.run(conf, SqoopConfiguration.getInstance().getContext(), "export_hive_seq", SubmissionStatus.FAILED);
  }
}
