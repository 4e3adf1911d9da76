/*
 * Integration test that imports a three-row Derby table into a ClickHouse table through the
 * engine, with JobTests running each job. setUp skips the whole class when the server port is
 * closed. Otherwise it sets the JVM truststore, creates the Derby table, recreates the ClickHouse
 * table with one stale row, and writes the settings, connector list and link into a temporary conf
 * folder. Each test writes a job definition and runs it with an expected status, and rows() reads
 * the ClickHouse table back. The tests share one ClickHouse table, so each import relies on
 * isClearData removing earlier rows, including the stale one.
 */
package org.apache.sqoop.submission.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.sqoop.common.MapContext;
import org.apache.sqoop.core.SqoopConfiguration;
import org.apache.sqoop.submission.SubmissionStatus;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.yandex.clickhouse.ClickHouseDataSource;
import ru.yandex.clickhouse.settings.ClickHouseProperties;

/**
 * A Derby table imported into a table of the ClickHouse server that .ci/clickhouse starts (HTTPS on
 * loopback, its certificate trusted through the truststore beside it); skipped when that server
 * is not reachable.
 */
public class ClickHouseJobTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * A system property wins over the environment variable, which wins over the default folder.
   */
  private static final File HOME = new File(System.getProperty("clickhouse.test.home",
      System.getenv().getOrDefault("CLICKHOUSE_TEST_HOME", "/tmp/sqoop-clickhouse")));

  private static final String PORT = System.getenv().getOrDefault("CLICKHOUSE_TEST_HTTPS_PORT", "18443");

  private static File conf;

  @BeforeClass
  public static void setUp() throws Exception {
    // A closed port, or one silent for 2 seconds, skips the class through Assume instead of
    // failing it.
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(PORT)), 2000);
    } catch (IOException e) {
      Assume.assumeNoException("no ClickHouse server on port " + PORT + " (run .ci/clickhouse)", e);
    }
    // JVM-wide SSL properties, so the driver's strict SSL mode accepts the server certificate from
    // the truststore in HOME.
    System.setProperty("javax.net.ssl.trustStore", new File(HOME, "truststore.jks").getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    conf = folder.newFolder("conf");
    // The Derby database lives in the temporary folder; ";create=true" creates it on first
    // connect.
    String db = "jdbc:derby:" + new File(folder.getRoot(), "db").getPath();
    try (Connection c = DriverManager.getConnection(db + ";create=true"); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE ORDERS (ID INT, NAME VARCHAR(20), PRICE DECIMAL(10,2), DAY DATE, TS TIMESTAMP)");
      // The rows cover integer, text, two-decimal, date and timestamp values, so each conversion
      // into ClickHouse is checked.
      s.executeUpdate("INSERT INTO ORDERS VALUES (1, 'tea', 3.50, '2024-02-29', '2024-02-29 08:15:30'),"
          + " (2, 'coffee', 12.05, '2023-12-31', '2023-12-31 23:59:59'), (3, 'water', 0.99, '2024-07-01', '2024-07-01 00:00:00')");
    }
    try (Connection c = clickHouse(); Statement s = c.createStatement()) {
      s.execute("DROP TABLE IF EXISTS orders");
      s.execute("CREATE TABLE orders (id Int32, name String, price Decimal(10,2), day Date, ts DateTime)"
          + " ENGINE = MergeTree ORDER BY id");
      // Row 9 is absent from ROWS, so a passing test shows the job cleared the table before
      // loading.
      s.execute("INSERT INTO orders VALUES (9, 'stale', 1.00, '2020-01-01', '2020-01-01 00:00:00')");
    }
    // The engine strips the prefix, so the job sees clickhouse_balance_ip,
    // clickhouse_balance_https_port and clickhouse_username as plain Hadoop keys.
    JobTests.write(conf, "sqoop.properties", "org.apache.sqoop.repository.dir=repository\n"
        + "org.apache.sqoop.hadoop.clickhouse_balance_ip=127.0.0.1\n"
        + "org.apache.sqoop.hadoop.clickhouse_balance_https_port=" + PORT + "\n"
        + "org.apache.sqoop.hadoop.clickhouse_username=default\n");
    JobTests.write(conf, "connectors.properties", "generic-jdbc-connector=org.apache.sqoop.core.connector.jdbc.GenericJdbcConnector\n");
    // Link "shop" points the generic JDBC connector at the Derby database; every job below names
    // it.
    JobTests.write(conf, "repository/links/shop.json", "{'connector':'generic-jdbc-connector','linkConfig':{'linkConfig':"
        + "{'jdbcDriver':'org.apache.derby.jdbc.EmbeddedDriver','connectionString':'" + db + "'}}}");
    // Set last, once every file it points to exists.
    System.setProperty(SqoopConfiguration.CONFIG_DIR_PROPERTY, conf.getPath());
  }

  private static Connection clickHouse() throws Exception {
    ClickHouseProperties properties = new ClickHouseProperties();
    properties.setSsl(true);
    properties.setSslMode("strict");
    properties.setCompress(false);
    // Same strict SSL as the job, without compression, as user default.
    return new ClickHouseDataSource("jdbc:clickhouse://127.0.0.1:" + PORT + "/default", properties).getConnection("default", "");
  }

  /**
   * Timestamp.toString adds ".0" for whole seconds, and getBigDecimal keeps scale 2, as in "0.99".
   */
  private static final String ROWS = "[1|tea|3.50|2024-02-29|2024-02-29 08:15:30.0, 2|coffee|12.05|2023-12-31|2023-12-31 23:59:59.0,"
      + " 3|water|0.99|2024-07-01|2024-07-01 00:00:00.0]";

  /** Runs an import of ORDERS into orders (isClearData on, two map and two reduce tasks), with or without the step's fields. */
  private static String run(String name, boolean withFields) throws Exception {
    // Builds both field lists from one table. For example, entry 0 gives input
    // {'field_name':'id','position':1,...} and output {'field_name':'id','column':'id',...}.
    String[][] fields = {{"id", "INTEGER"}, {"name", "VARCHAR"}, {"price", "DECIMAL"}, {"day", "DATE"}, {"ts", "TIMESTAMP"}};
    StringBuilder in = new StringBuilder();
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < fields.length; i++) {
      String sep = i == 0 ? "" : ",";
      in.append(sep).append("{'field_name':'").append(fields[i][0]).append("','position':").append(i + 1)
          .append(",'type':'").append(fields[i][1]).append("'}");
      out.append(sep).append("{'field_name':'").append(fields[i][0]).append("','column':'").append(fields[i][0])
          .append("','type':'").append(fields[i][1]).append("'}");
    }
    // With 2 extractors the ClickHouse path runs two map tasks and two reduce tasks.
    JobTests.write(conf, "repository/jobs/" + name + ".json", "{'type':'IMPORT','link':'shop',"
        + "'connectorJobConfig':{'table':{'tableName':'ORDERS','partitionColumn':'ID'}},"
        + "'frameworkJobConfig':{'output':{'storageType':'CLICKHOUSE','isClearData':true},'throttling':{'extractors':2}},"
        + "'transformation':[{'class':'DbInput','name':'in','fields':[" + in + "]},"
        + "{'class':'ClickHouseOutput','name':'out','databaseName':'default','tableName':'orders'"
        + (withFields ? ",'fields':[" + out + "]" : "") + "}]}");
    // The returned text is the printed job output that the counter assertion searches.
    return JobTests.run(conf, new MapContext(SqoopConfiguration.load(new File(conf, "sqoop.properties"))), name,
        SubmissionStatus.SUCCEEDED);
  }

  private static String rows() throws Exception {
    List<String> rows = new ArrayList<String>();
    try (Connection c = clickHouse(); Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT id, name, price, day, ts FROM orders ORDER BY id")) {
      while (rs.next()) {
        rows.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getBigDecimal(3) + "|" + rs.getDate(4) + "|" + rs.getTimestamp(5));
      }
    }
    return rows.toString();
  }

  @Test
  public void importsTableIntoClickHouseAfterClearingIt() throws Exception {
    String printed = run("orders_to_clickhouse", true);
    // Both counters must equal the three Derby rows, and the printed text is shown on failure.
    assertTrue(printed, printed.contains("ROWS_READ: 3") && printed.contains("ROWS_WRITTEN: 3"));
    assertEquals(ROWS, rows());
  }

  @Test
  public void stepWithoutFieldsFillsAllColumnsOfTheTable() throws Exception {
    // Without fields the step fills every column of the table, so the same rows are expected.
    run("orders_all_columns", false);
    assertEquals(ROWS, rows());
  }

  @Test
  public void rowThatDoesNotFitTheColumnsFailsTheJob() throws Exception {
    // Each name goes into the Int32 column id, so no row can be inserted.
    JobTests.write(conf, "repository/jobs/orders_misfit.json", "{'type':'IMPORT','link':'shop',"
        + "'connectorJobConfig':{'table':{'tableName':'ORDERS','partitionColumn':'ID'}},"
        + "'frameworkJobConfig':{'output':{'storageType':'CLICKHOUSE','isClearData':true},'throttling':{'extractors':1}},"
        + "'transformation':[{'class':'DbInput','name':'in','fields':[{'field_name':'id','position':1,'type':'INTEGER'},"
        + "{'field_name':'name','position':2,'type':'VARCHAR'}]},"
        + "{'class':'ClickHouseOutput','name':'out','databaseName':'default','tableName':'orders','fields':["
        + "{'field_name':'name','column':'id','type':'VARCHAR'},{'field_name':'name','column':'name','type':'VARCHAR'}]}]}");
    // A single extractor gives one map and one reducer; the job is run expecting FAILED instead of
    // SUCCEEDED.
    JobTests.run(conf, new MapContext(SqoopConfiguration.load(new File(conf, "sqoop.properties"))), "orders_misfit",
        SubmissionStatus.FAILED);
  }
}
