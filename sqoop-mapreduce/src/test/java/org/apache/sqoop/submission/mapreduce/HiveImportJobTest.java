/*
 * Runs an IMPORT job from one Derby table for each parameter row of format, compression and
 * partition flag, then reads every file it produced back and compares the sorted rows with a fixed
 * string. setUp builds the database, the settings folder and the link once, and every parameter
 * run reuses them. The first test writes a job file per row and runs it through JobTests.run. The
 * other two tests drive SqoopHiveOutputFormat record writers directly, using settings from
 * writerSettings and records from row. read turns each record into values joined by join, so every
 * test compares strings of the same shape.
 */
package org.apache.sqoop.submission.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hive.ql.io.RCFile;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.hive.serde2.columnar.BytesRefWritable;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.Progressable;
import com.google.protobuf.ByteString;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.core.SqoopConfiguration;
import org.apache.sqoop.etl.io.HiveDataBuf;
import org.apache.sqoop.etl.io.PDataBuf;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.apache.sqoop.job.mr.SqoopHiveOutputFormat;
import org.apache.sqoop.submission.SubmissionStatus;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * IMPORT of a Derby table into Hive files, run by name as bin/run-job runs it: each storage format
 * of the HiveOutput step, with and without a partition column, read back with the format's own
 * reader; and text lines (a job without HiveOutput).
 */
@RunWith(Parameterized.class)
public class HiveImportJobTest {

  /**
   * Static, so one folder serves every parameter instance and is deleted after them all; output
   * directory names carry the format and partition flag so runs do not overwrite each other.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * The settings folder made once in setUp; each test run adds its own job file below
   * repository/jobs in it.
   */
  private static File conf;

  /**
   * Nine rows of format, compression and partitioned; the name template gives test names such as
   * "ORC SNAPPY partitioned=true", and TEXT appears only unpartitioned.
   */
  @Parameters(name = "{0} {1} partitioned={2}")
  public static Collection<Object[]> formats() {
    return Arrays.asList(new Object[][] {
        {"CSV", "NONE", false}, {"CSV", "NONE", true},
        {"ORC", "ZLIB", false}, {"ORC", "SNAPPY", true},
        {"RC", "DEFAULT", false}, {"RC", "NONE", true},
        {"PARQUET", "GZIP", false}, {"PARQUET", "SNAPPY", true}, {"TEXT", "NONE", false}});
  }

  /**
   * Stored as given; read matches compression against the codec or kind each file reports, so the
   * names must be the ones those readers print.
   */
  private final String format;
  private final String compression;
  private final boolean partitioned;

  public HiveImportJobTest(String format, String compression, boolean partitioned) {
    this.format = format;
    this.compression = compression;
    this.partitioned = partitioned;
  }

  /**
   * Runs once before all parameter instances; two of the three people live in Rome, so a
   * partitioned run must put two rows in one city directory.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    conf = folder.newFolder("conf");
    String db = "jdbc:derby:" + new File(folder.getRoot(), "db").getPath();
    try (Connection c = DriverManager.getConnection(db + ";create=true"); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE PEOPLE (ID INT, NAME VARCHAR(20), PAID DECIMAL(8,2), BORN DATE, CITY VARCHAR(10))");
      s.executeUpdate("INSERT INTO PEOPLE VALUES (1, 'alice', 12.50, '1990-01-31', 'Rome'), "
          + "(2, 'bob', 3.00, '1985-12-01', 'Oslo'), (3, 'carol', 100.25, '2000-02-29', 'Rome')");
    }
    // JobTests.write swaps each ' for ", which is why the JSON and property texts below are
    // written with single quotes.
    JobTests.write(conf, "sqoop.properties", "org.apache.sqoop.repository.dir=repository\n"
        + "org.apache.sqoop.hadoop.loader.job.dirty.data.home=" + new File(folder.getRoot(), "dirty").toURI() + "\n");
    JobTests.write(conf, "connectors.properties", "generic-jdbc-connector=org.apache.sqoop.core.connector.jdbc.GenericJdbcConnector\n");
    JobTests.write(conf, "repository/links/people.json", "{'connector':'generic-jdbc-connector','linkConfig':{'linkConfig':"
        + "{'jdbcDriver':'org.apache.derby.jdbc.EmbeddedDriver','connectionString':'" + db + "'}}}");
    // Points SqoopConfiguration at the folder written above, through its CONFIG_DIR_PROPERTY
    // system property.
    System.setProperty(SqoopConfiguration.CONFIG_DIR_PROPERTY, conf.getPath());
  }

  @Test
  public void importsTableIntoHiveFiles() throws Exception {
    // For example "hive_ORC_p" for the partitioned ORC row; the same name is the job file, the
    // job's run name and the output directory.
    String name = "hive_" + format + (partitioned ? "_p" : "");
    String out = new File(folder.getRoot(), name).toURI().toString();
    // DbInput reads all five columns split over two extractors by ID; TEXT ends in a FileOutput of
    // id and name only, the other formats in a HiveOutput of all five, with city marked as the
    // partition key when partitioned.
    JobTests.write(conf, "repository/jobs/" + name + ".json", "{'type':'IMPORT','link':'people',"
        + "'connectorJobConfig':{'table':{'tableName':'PEOPLE','partitionColumn':'ID'}},"
        + "'frameworkJobConfig':{'output':{'storageType':'HIVE','outputDirectory':'" + out + "'},"
        + "'throttling':{'extractors':2}},'transformation':["
        + "{'class':'DbInput','name':'in','fields':[{'field_name':'id','position':1,'type':'INTEGER'},"
        + "{'field_name':'name','position':2,'type':'VARCHAR','length':20},"
        + "{'field_name':'paid','position':3,'type':'DECIMAL'},{'field_name':'born','position':4,'type':'DATE'},"
        + "{'field_name':'city','position':5,'type':'VARCHAR','length':10}]},"
        + ("TEXT".equals(format) ? "{'class':'FileOutput','name':'out','delimiter':'|','fields':["
        + "{'field_name':'id','position':1,'type':'INTEGER'},{'field_name':'name','position':2,'type':'VARCHAR'}]}]}"
        : "{'class':'HiveOutput','name':'out','delimiter':'|','hive_file_storage_format':'" + format + "',"
        + "'hive_orc_file_version':'0.12','hive_file_compression_format':'" + compression + "','fields':["
        + "{'field_name':'id','position':1,'type':'INTEGER'},{'field_name':'name','position':2,'type':'VARCHAR','length':20},"
        + "{'field_name':'paid','position':3,'type':'DECIMAL','decimal_format':'8,2'},{'field_name':'born','position':4,'type':'DATE'},"
        + "{'field_name':'city','position':5,'type':'VARCHAR','length':10,'is_partitionkey':'" + partitioned + "'}]}]}"));

    // JobTests.run asserts that the job ends SUCCEEDED before any file is read.
    JobTests.run(conf, SqoopConfiguration.getInstance().getContext(), name, SubmissionStatus.SUCCEEDED);

    List<String> rows = new ArrayList<String>();
    Path root = new Path(out);
    FileSystem fs = root.getFileSystem(new Configuration());
    // Recursive, so files inside partition directories such as city=Rome are found too.
    RemoteIterator<LocatedFileStatus> files = fs.listFiles(root, true);
    while (files.hasNext()) {
      Path file = files.next().getPath();
      // Hidden names, such as the local file system's .crc checksums and names beginning with an
      // underscore, are not data files.
      if (file.getName().startsWith(".") || file.getName().startsWith("_")) {
        continue;
      }
      // The file's directory relative to the output root, with a trailing slash: a file in
      // root/city=Rome gives "city=Rome/", and a file directly in the root gives "".
      String dir = (file.getParent().toUri().getPath() + "/").substring(root.toUri().getPath().length() + 1);
      for (String row : read(fs, file)) {
        rows.add(dir + row);
      }
    }
    // Files and the rows of the two extractors can come in any order, so sorting makes the
    // comparison stable.
    Collections.sort(rows);
    if ("TEXT".equals(format)) {
      assertEquals("[1|alice, 2|bob, 3|carol]", rows.toString());
      return;
    }
    // When partitioned, city is left out of each row and appears only in the directory prefix; for
    // every format the decimals must read back as 12.5, 3 and 100.25.
    assertEquals(partitioned ? "[city=Oslo/2|bob|3|1985-12-01, city=Rome/1|alice|12.5|1990-01-31, city=Rome/3|carol|100.25|2000-02-29]"
        : "[1|alice|12.5|1990-01-31|Rome, 2|bob|3|1985-12-01|Oslo, 3|carol|100.25|2000-02-29|Rome]", rows.toString());
  }

  /**
   * Two reduce tasks of one job write at the same time in one JVM (the local job runner with
   * mapreduce.local.reduce.tasks.maximum above 1): the one that ends first closes only its own
   * files, and the other goes on writing to its file.
   */
  @Test
  public void reduceTasksInOneJvmKeepTheirOwnFiles() throws Exception {
    // TEXT rows have no HiveOutput settings, so this test is skipped for them.
    Assume.assumeFalse("TEXT".equals(format));
    String out = new File(folder.getRoot(), "tasks_" + format + partitioned).toURI().toString();
    Configuration job = writerSettings(out);
    // Each task gets its own copy of the settings and a task ID that differs only in task number,
    // 0 or 1, within the same reduce job.
    TaskAttemptContext first = new TaskAttemptContextImpl(new Configuration(job), new TaskAttemptID("1", 1, TaskType.REDUCE, 0, 0));
    TaskAttemptContext second = new TaskAttemptContextImpl(new Configuration(job), new TaskAttemptID("1", 1, TaskType.REDUCE, 1, 0));
    RecordWriter<LoaderImmutableBytesWritable, LoaderImmutableBytesWritable> one = new SqoopHiveOutputFormat().getRecordWriter(first);
    RecordWriter<LoaderImmutableBytesWritable, LoaderImmutableBytesWritable> two = new SqoopHiveOutputFormat().getRecordWriter(second);
    // Both writers get the same key, so when partitioned both write under the same "city=rome/"
    // partition and differ only by their task attempt.
    LoaderImmutableBytesWritable key = new LoaderImmutableBytesWritable(
        PDataBuf.PDataInfo.newBuilder().setPartitionFields(partitioned ? "city=rome/" : "").build().toByteArray());
    // The order matters: writer one closes while two is still open, and two writes carol after
    // that close; if closing one closed two's file, carol would be lost or the write would throw.
    one.write(key, row("alice"));
    two.write(key, row("bob"));
    one.close(first);
    two.write(key, row("carol"));
    two.close(second);

    List<String> rows = new ArrayList<String>();
    FileSystem fs = new Path(out).getFileSystem(job);
    RemoteIterator<LocatedFileStatus> files = fs.listFiles(new Path(out), true);
    while (files.hasNext()) {
      Path file = files.next().getPath();
      if (!file.getName().startsWith(".")) {
        rows.addAll(read(fs, file));
      }
    }
    Collections.sort(rows);
    // Each of the three rows must appear exactly once across all files the two tasks wrote.
    assertEquals("[alice, bob, carol]", rows.toString());
  }

  /** A file whose last rows cannot be written at close (a full disk) fails the task. */
  @Test
  public void failedCloseFailsTheTask() throws Exception {
    // Only the CSV rows run this test; for the other formats Assume skips it.
    Assume.assumeTrue("CSV".equals(format));
    Configuration job = writerSettings("fulldisk://" + new File(folder.getRoot(), "full" + partitioned).toURI().getPath());
    job.setClass("fs.fulldisk.impl", FullDisk.class, FileSystem.class);
    TaskAttemptContext task = new TaskAttemptContextImpl(job, new TaskAttemptID("1", 1, TaskType.REDUCE, 0, 0));
    RecordWriter<LoaderImmutableBytesWritable, LoaderImmutableBytesWritable> writer = new SqoopHiveOutputFormat().getRecordWriter(task);
    // One row is written, so close has data to flush when it fails.
    writer.write(new LoaderImmutableBytesWritable(PDataBuf.PDataInfo.newBuilder().setPartitionFields("").build().toByteArray()),
        row("alice"));
    // close must throw a SqoopException with FAILED_TO_CLOSE_STREAM; returning normally reaches
    // fail, and any other exception escapes and fails the test.
    try {
      writer.close(task);
      fail("close passed");
    } catch (SqoopException e) {
      assertEquals(MapreduceExecutionError.FAILED_TO_CLOSE_STREAM, e.getErrorCode());
    }
  }

  /** The local file system, but no file can be closed. */
  public static class FullDisk extends RawLocalFileSystem {
    /**
     * Reports the fulldisk scheme, so paths using it are accepted as belonging to this file system
     * rather than the plain local one.
     */
    @Override
    public URI getUri() {
      return URI.create("fulldisk:///");
    }

    @Override
    public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize, short replication, long blockSize,
        Progressable progress) throws IOException {
      // Writes pass through to the local stream; only close throws, as a full disk would at flush
      // time.
      return new FSDataOutputStream(super.create(f, overwrite, bufferSize, replication, blockSize, progress), null) {
        @Override
        public void close() throws IOException {
          throw new IOException("No space left on device");
        }
      };
    }
  }

  /** The settings of a job whose HiveOutput writes one STRING column "name" to out. */
  private Configuration writerSettings(String out) {
    // These settings must agree with row(): the ORC type string and the type lists each describe
    // exactly one STRING column, and row builds records with one value.
    Configuration job = new Configuration();
    job.set("mapreduce.output.fileoutputformat.outputdir", out);
    job.setLong("loader.job.id", 1);
    job.set("loader.job.hive.file.storage.format", format);
    job.setBoolean("loader.job.hive.is.partition", partitioned);
    job.set("loader.job.hive.file.compression.format", compression);
    job.set("loader.job.hive.orc.file.version", "0.12");
    job.set("loader.job.hive.orc.type.string", "struct<name:string>");
    job.set("loader.job.hive.fields.DataType.List", "[\"STRING\"]");
    job.set("loader.job.hive.fields.DataType.params", "[{}]");
    job.set("step.fieldNames", "name");
    job.set("step.fieldTypes", "STRING");
    return job;
  }

  /**
   * A record holding a single column value, the UTF-8 bytes of name.
   */
  private static LoaderImmutableBytesWritable row(String name) {
    return new LoaderImmutableBytesWritable(
        HiveDataBuf.HiveDataInfo.newBuilder().addColumnValue(ByteString.copyFromUtf8(name)).build().toByteArray());
  }

  /** The rows of one file, their values joined by '|'. */
  private List<String> read(FileSystem fs, Path file) throws IOException {
    List<String> rows = new ArrayList<String>();
    // PARQUET falls to the default branch; for every other format, the format of this instance
    // decides which reader is used.
    switch (format) {
      case "CSV":
      case "TEXT":
        // Reads the whole file through java.io.File, so the path must be a file: URI. split drops
        // the empty string after a final newline, but an empty file still yields one "" row.
        rows.addAll(Arrays.asList(new String(Files.readAllBytes(new File(file.toUri()).toPath()), StandardCharsets.UTF_8).split("\n")));
        break;
      case "ORC":
        Reader reader = OrcFile.createReader(file, OrcFile.readerOptions(fs.getConf()));
        // For example "ZLIB 0.12" for the unpartitioned ORC row; the compression kind and file
        // version written must both match the settings.
        assertEquals(compression + " 0.12", reader.getCompressionKind() + " " + reader.getFileVersion().getName());
        StructObjectInspector inspector = (StructObjectInspector) reader.getObjectInspector();
        try (RecordReader records = reader.rows()) {
          Object row = null;
          while (records.hasNext()) {
            // next reuses the previous row object; the values are copied out by join before the
            // next call.
            row = records.next(row);
            rows.add(join(inspector.getStructFieldsDataAsList(row)));
          }
        }
        break;
      case "RC":
        RCFile.Reader rc = new RCFile.Reader(fs, file, fs.getConf());
        try {
          // Only NONE versus any other value is checked here, so "DEFAULT" expects a compressed RC
          // file.
          assertEquals(!"NONE".equals(compression), rc.isCompressedRCFile());
          LongWritable id = new LongWritable();
          BytesRefArrayWritable row = new BytesRefArrayWritable();
          while (rc.next(id)) {
            rc.getCurrentRow(row);
            List<Object> values = new ArrayList<Object>();
            for (int i = 0; i < row.size(); i++) {
              BytesRefWritable value = row.get(i);
              // Each column's bytes are decoded as UTF-8 text, so every value comes back as a
              // string.
              values.add(Text.decode(value.getData(), value.getStart(), value.getLength()));
            }
            rows.add(join(values));
          }
        } finally {
          rc.close();
        }
        break;
      default:
        // The codec of the first column in the first row group must equal the parameter, for
        // example GZIP; a file with no row groups throws here.
        assertEquals(compression, ParquetFileReader.readFooter(fs.getConf(), file).getBlocks().get(0).getColumns().get(0)
            .getCodec().name());
        try (ParquetReader<Group> parquet = ParquetReader.builder(new GroupReadSupport(), file).build()) {
          for (Group row = parquet.read(); row != null; row = parquet.read()) {
            List<Object> values = new ArrayList<Object>();
            for (int i = 0; i < row.getType().getFieldCount(); i++) {
              // Every field must be primitive; asPrimitiveType throws on a nested group.
              PrimitiveType type = row.getType().getType(i).asPrimitiveType();
              if (type.getOriginalType() == OriginalType.DECIMAL) {
                // The unscaled value is read as big-endian two's-complement bytes: 1250 at scale 2
                // gives 12.50, stripped to 12.5; 300 gives 3.00, printed as "3".
                values.add(new BigDecimal(new BigInteger(row.getBinary(i, 0).getBytes()), type.getDecimalMetadata().getScale())
                    .stripTrailingZeros().toPlainString());
              } else if (type.getOriginalType() == OriginalType.DATE) {
                // Dates are stored as days since 1970-01-01: 7335 becomes 1990-01-31.
                values.add(LocalDate.ofEpochDay(row.getInteger(i, 0)));
              } else {
                values.add(row.getValueToString(i, 0));
              }
            }
            rows.add(join(values));
          }
        }
    }
    return rows;
  }

  /**
   * Puts "|" before every value except the first and prints each value with its toString, so [1,
   * alice, 12.5] gives "1|alice|12.5" and an empty list gives "".
   */
  private static String join(List<Object> values) {
    StringBuilder text = new StringBuilder();
    for (Object value : values) {
      text.append(text.length() == 0 ? "" : "|").append(value);
    }
    return text.toString();
  }
}
