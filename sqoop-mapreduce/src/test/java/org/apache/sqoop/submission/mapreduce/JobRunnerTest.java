/*
 * Runs import and export jobs through JobTests.run against one Derby database built once in setUp.
 * job writes a job file into the repository by name, and run loads sqoop.properties into a
 * MapContext and runs that job, asserting how it ended. Each test then checks the printed text for
 * Source, Target, progress and counter lines and reads back the output: sequence files, the
 * dirty-data folder or table rows. The tests share the database, the settings folder and the dirty
 * folder, and each test writes to its own output directory or table.
 */
package org.apache.sqoop.submission.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.sqoop.common.MapContext;
import org.apache.sqoop.core.SqoopConfiguration;
import org.apache.sqoop.submission.SubmissionStatus;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs run by name as bin/run-job runs them: a Derby table imported into sequence files on the
 * local file system by the local job runner.
 */
public class JobRunnerTest {

  /**
   * Static, so the database, settings and every output stay under one folder for all tests of the
   * class.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static File conf;

  /**
   * Declares age as INTEGER although the AGE column is VARCHAR(5), so a non-numeric age is
   * rejected; tests that want every row written remove this field with replace.
   */
  private static final String STEPS_IN = "{'class':'DbInput','name':'in','fields':["
      + "{'field_name':'id','position':1,'type':'INTEGER'},{'field_name':'name','position':2,'type':'VARCHAR'},"
      + "{'field_name':'age','position':3,'type':'INTEGER'}]}";

  /**
   * Runs once; bob's age 'x' is the one value the INTEGER age field cannot take.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    conf = folder.newFolder("conf");
    try (Connection c = DriverManager.getConnection(db() + ";create=true"); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE PEOPLE (ID INT, NAME VARCHAR(20), AGE VARCHAR(5))");
      s.executeUpdate("INSERT INTO PEOPLE VALUES (1, 'alice', '30'), (2, 'bob', 'x'), (3, 'carol', '25')");
      s.executeUpdate("CREATE TABLE TARGET (ID INT, NAME VARCHAR(20))");
      s.executeUpdate("CREATE TABLE ORDERS (ID INT, NAME VARCHAR(20), PRICE DECIMAL(10,2), DAY DATE)");
    }
    JobTests.write(conf, "sqoop.properties", "org.apache.sqoop.repository.dir=repository\n"
        + "org.apache.sqoop.hadoop.loader.job.dirty.data.home=" + new File(folder.getRoot(), "dirty").toURI() + "\n");
    JobTests.write(conf, "connectors.properties", "generic-jdbc-connector=org.apache.sqoop.core.connector.jdbc.GenericJdbcConnector\n");
    JobTests.write(conf, "repository/links/people.json", "{'connector':'generic-jdbc-connector','linkConfig':{'linkConfig':"
        + "{'jdbcDriver':'org.apache.derby.jdbc.EmbeddedDriver','connectionString':'" + db() + "'}}}");
    System.setProperty(SqoopConfiguration.CONFIG_DIR_PROPERTY, conf.getPath());
  }

  /**
   * Only PEOPLE gets ID as its partition column; every job writes to the output with DEFAULT
   * compression and two extractors.
   */
  private static void job(String name, String table, String out, String steps) throws IOException {
    JobTests.write(conf, "repository/jobs/" + name + ".json", "{'type':'IMPORT','link':'people',"
        + "'connectorJobConfig':{'table':{'tableName':'" + table + "'" + (table.equals("PEOPLE") ? ",'partitionColumn':'ID'" : "") + "}},"
        + "'frameworkJobConfig':{'output':{'storageType':'HDFS','outputDirectory':'" + out + "','compression':'DEFAULT'},"
        + "'throttling':{'extractors':2}},'transformation':[" + steps + "]}");
  }

  /**
   * Each call gives the same path, so every connection reaches the one database made in setUp.
   */
  private static String db() {
    return "jdbc:derby:" + new File(folder.getRoot(), "db").getPath();
  }

  /**
   * Builds a fresh MapContext from sqoop.properties for each run instead of using the shared
   * SqoopConfiguration instance.
   */
  private static String run(String name, SubmissionStatus expected) throws Exception {
    return JobTests.run(conf, new MapContext(SqoopConfiguration.load(new File(conf, "sqoop.properties"))), name, expected);
  }

  @Test
  public void importsTableIntoSequenceFilesThroughSteps() throws Exception {
    String out = new File(folder.getRoot(), "people").toURI().toString();
    // With the age field removed, no row is rejected; StringOperations writes the upper-cased name
    // into NAME_UP, which FileOutput writes as its second column.
    job("import_people", "PEOPLE", out, STEPS_IN.replace(",{'field_name':'age','position':3,'type':'INTEGER'}", "")
        + ",{'class':'StringOperations','name':'up','fields':[{'in_field':'name','out_field':'NAME_UP','CaseType':'Upper'}]}"
        + ",{'class':'FileOutput','name':'out','delimiter':'|','fields':["
        + "{'field_name':'id','position':1,'type':'INTEGER'},{'field_name':'NAME_UP','position':2,'type':'VARCHAR'}]}");
    String printed = run("import_people", SubmissionStatus.SUCCEEDED);

    // The printed text must name both ends, start at progress 0.00 and end SUCCEEDED at 1.00.
    assertTrue(printed, printed.contains("Source: JDBC:PEOPLE") && printed.contains("Target: HDFS:" + out));
    assertTrue(printed, printed.contains("progress: 0.00") && printed.contains("Status: SUCCEEDED, progress: 1.00"));
    assertEquals(3, JobTests.counter(printed, "ROWS_READ"));
    assertEquals(3, JobTests.counter(printed, "ROWS_WRITTEN"));

    List<String> rows = new ArrayList<String>();
    FileSystem fs = FileSystem.getLocal(new Configuration());
    // Not recursive; every entry in the directory must be a sequence file named import_part_….seq,
    // so any other file there fails the test.
    for (org.apache.hadoop.fs.FileStatus file : fs.listStatus(new Path(out))) {
      assertTrue(file.getPath().getName(), file.getPath().getName().matches("import_part_.*\\.seq"));
      try (SequenceFile.Reader reader = new SequenceFile.Reader(fs.getConf(), SequenceFile.Reader.file(file.getPath()))) {
        // The DEFAULT compression in the job settings must give the DefaultCodec.
        assertTrue(reader.getCompressionCodec() instanceof DefaultCodec);
        Text line = new Text();
        // Each record is one line of text as the key, with a NullWritable value.
        while (reader.next(line, NullWritable.get())) {
          rows.add(line.toString());
        }
      }
    }
    Collections.sort(rows);
    assertEquals("[1|ALICE, 2|BOB, 3|CAROL]", rows.toString());
  }

  @Test
  public void rowThatStepRejectsIsSkippedAndKeptAsDirtyData() throws Exception {
    // The full STEPS_IN keeps age as INTEGER, so bob's 'x' is rejected: 3 rows read, 1 skipped, 2
    // written.
    job("import_ages", "PEOPLE", new File(folder.getRoot(), "ages").toURI().toString(), STEPS_IN);
    String printed = run("import_ages", SubmissionStatus.SUCCEEDED);
    assertEquals(3, JobTests.counter(printed, "ROWS_READ"));
    assertEquals(1, JobTests.counter(printed, "ROWS_SKIPPED"));
    assertEquals(2, JobTests.counter(printed, "ROWS_WRITTEN"));

    List<String> dirty = new ArrayList<String>();
    // Walks the dirty folder recursively and skips .crc checksum files; the one rejected row must
    // be kept with its source values joined by commas.
    for (File file : Files.walk(new File(folder.getRoot(), "dirty").toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
      if (file.isFile() && !file.getName().endsWith(".crc")) {
        dirty.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
      }
    }
    assertEquals("[2,bob,x]", dirty.toString());
  }

  @Test
  public void jobOnUnknownTableFailsWithItsException() throws Exception {
    // The run must end FAILED, and the printed text must hold an exception message that names the
    // table; (?s) lets .* match across lines.
    job("import_missing", "NO_SUCH_TABLE", new File(folder.getRoot(), "missing").toURI().toString(), STEPS_IN);
    String printed = run("import_missing", SubmissionStatus.FAILED);
    assertTrue(printed, printed.matches("(?s).*Exception: .*NO_SUCH_TABLE.*"));
  }

  @Test
  public void exportsFilesIntoTable() throws Exception {
    // Two files holding three rows, read by two extractors; the job has only a CsvInput step.
    File in = folder.newFolder("in");
    Files.write(new File(in, "part1.csv").toPath(), "4,dave\n5,erin\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(in, "part2.csv").toPath(), "6,frank\n".getBytes(StandardCharsets.UTF_8));
    JobTests.write(conf, "repository/jobs/export_people.json", "{'type':'EXPORT','link':'people',"
        + "'connectorJobConfig':{'table':{'tableName':'TARGET'}},"
        + "'frameworkJobConfig':{'input':{'sourceType':'HDFS','inputDirectory':'" + in.toURI() + "'},'throttling':{'extractors':2}},"
        + "'transformation':[{'class':'CsvInput','name':'in','delimiter':',','fields':["
        + "{'field_name':'id','position':1,'type':'INTEGER'},{'field_name':'name','position':2,'type':'VARCHAR'}]}]}");
    String printed = run("export_people", SubmissionStatus.SUCCEEDED);
    assertTrue(printed, printed.contains("Source: HDFS:" + in.toURI()) && printed.contains("Target: JDBC:TARGET"));
    assertEquals(3, JobTests.counter(printed, "ROWS_WRITTEN"));

    List<String> rows = new ArrayList<String>();
    // Reading back ordered by ID makes the comparison independent of insert order.
    try (Connection c = DriverManager.getConnection(db()); Statement s = c.createStatement();
        java.sql.ResultSet rs = s.executeQuery("SELECT ID, NAME FROM TARGET ORDER BY ID")) {
      while (rs.next()) {
        rows.add(rs.getInt(1) + ":" + rs.getString(2));
      }
    }
    assertEquals("[4:dave, 5:erin, 6:frank]", rows.toString());
  }

  /** DbOutput's columns, whose hash order (PRICE, ID, DAY, NAME) is not theirs, name the INSERT's columns. */
  @Test
  public void exportsThroughDbOutputIntoItsColumns() throws Exception {
    File in = folder.newFolder("orders");
    Files.write(new File(in, "part1.csv").toPath(), "1,Ann,1.50,2024-05-01\n".getBytes(StandardCharsets.UTF_8));
    // CsvInput and DbOutput share the same fields, so each value goes to the column its field
    // names, not to a position.
    String fields = "{'field_name':'id','column':'ID','position':1,'type':'INTEGER'},"
        + "{'field_name':'name','column':'NAME','position':2,'type':'VARCHAR'},"
        + "{'field_name':'price','column':'PRICE','position':3,'type':'DECIMAL'},"
        + "{'field_name':'day','column':'DAY','position':4,'type':'DATE','date_format':'yyyy-MM-dd'}";
    JobTests.write(conf, "repository/jobs/export_orders.json", "{'type':'EXPORT','link':'people',"
        + "'connectorJobConfig':{'table':{'tableName':'ORDERS'}},"
        + "'frameworkJobConfig':{'input':{'sourceType':'HDFS','inputDirectory':'" + in.toURI() + "'},'throttling':{'extractors':1}},"
        + "'transformation':[{'class':'CsvInput','name':'in','delimiter':',','fields':[" + fields + "]},"
        + "{'class':'DbOutput','name':'out','fields':[" + fields + "]}]}");
    run("export_orders", SubmissionStatus.SUCCEEDED);

    try (Connection c = DriverManager.getConnection(db()); Statement s = c.createStatement();
        java.sql.ResultSet rs = s.executeQuery("SELECT ID, NAME, PRICE, DAY FROM ORDERS")) {
      assertTrue(rs.next());
      // The value keeps two decimals because PRICE is DECIMAL(10,2), and getDate prints as
      // yyyy-MM-dd.
      assertEquals("1|Ann|1.50|2024-05-01", rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getBigDecimal(3) + "|" + rs.getDate(4));
    }
  }
}
