package org.apache.sqoop.submission.mapreduce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.sqoop.core.SqoopConfiguration;
import org.apache.sqoop.submission.SubmissionStatus;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs between the local file system and an SFTP server (MINA SSHD) or an FTP server (Apache
 * FtpServer), both in-process on loopback, run by name as bin/run-job runs them.
 */
public class FileServerJobsTest {

  /**
   * As a class rule, one temporary folder serves the whole class and is removed after tearDown. It
   * holds conf, both server roots, the host key, and every input and output folder.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * Its path goes into SqoopConfiguration.CONFIG_DIR_PROPERTY, and run stores each job under its
   * repository/jobs folder.
   */
  private static File conf;

  /**
   * The SFTP server presents this folder as its root, so a job path /out means sftpRoot/out.
   */
  private static File sftpRoot;

  /**
   * Home folder of the FTP user loader; job paths such as /out and /bin resolve inside it.
   */
  private static File ftpRoot;

  private static SshServer sshd;

  private static FtpServer ftpd;

  /**
   * Three transformation steps joined into one JSON fragment, written with single quotes. The
   * steps parse comma-separated id and name, upper-case name into NAME_UP, and write NAME_UP then
   * id separated by '|', so "1,alice" becomes "ALICE|1". export uses it and so does the SFTP
   * import.
   */
  private static final String CSV_TO_FILE = "{'class':'CsvInput','name':'in','delimiter':',','fields':["
      + "{'field_name':'id','position':1,'type':'INTEGER'},{'field_name':'name','position':2,'type':'VARCHAR'}]},"
      + "{'class':'StringOperations','name':'up','fields':[{'in_field':'name','out_field':'NAME_UP','CaseType':'Upper'}]},"
      + "{'class':'FileOutput','name':'out','delimiter':'|','fields':["
      + "{'field_name':'NAME_UP','position':1,'type':'VARCHAR'},{'field_name':'id','position':2,'type':'INTEGER'}]}";

  @BeforeClass
  public static void setUp() throws Exception {
    conf = folder.newFolder("conf");
    sftpRoot = folder.newFolder("sftp");
    ftpRoot = folder.newFolder("ftp");

    sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    sshd.setPort(freePort());
    // An EC host key pair is generated into the file hostkey in the temporary folder.
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(folder.getRoot(), "hostkey").toPath());
    keys.setAlgorithm("EC");
    sshd.setKeyPairProvider(keys);
    // Only the pair loader/secret logs in; both link files carry the same credentials.
    sshd.setPasswordAuthenticator((user, password, session) -> "loader".equals(user) && "secret".equals(password));
    sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    // Each SFTP session sees sftpRoot as its file system root.
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot.toPath()));
    sshd.start();

    FtpServerFactory ftpFactory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    // The port is kept in a local variable because the FTP link file needs it later; the SSH port
    // is read back from sshd instead.
    int ftpPort = freePort();
    listener.setPort(ftpPort);
    ftpFactory.addListener("default", listener.createListener());
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser user = new BaseUser();
    user.setName("loader");
    user.setPassword("secret");
    user.setHomeDirectory(ftpRoot.getPath());
    // WritePermission lets the user create files, which the export test needs to upload into out/.
    user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
    users.save(user);
    ftpFactory.setUserManager(users);
    ftpd = ftpFactory.createServer();
    ftpd.start();

    // Links and jobs are written under conf/repository, matching this repository setting.
    JobTests.write(conf, "sqoop.properties", "org.apache.sqoop.repository.dir=repository\n");
    JobTests.write(conf, "connectors.properties", "sftp-connector=org.apache.sqoop.core.connector.sftp.SftpConnector\n"
        + "ftp-connector=org.apache.sqoop.core.connector.ftp.FtpConnector\n");
    // sshd.getPort() is read after sshd.start(), so the link carries the port the server actually
    // uses, as a string.
    JobTests.write(conf, "repository/links/sftp.json", "{'connector':'sftp-connector','linkConfig':{'connection':{"
        + "'sftpServerIp':'127.0.0.1','sftpServerPort':'" + sshd.getPort() + "','sftpUser':'loader','sftpPassword':'secret'}}}");
    JobTests.write(conf, "repository/links/ftp.json", "{'connector':'ftp-connector','linkConfig':{'connection':{"
        + "'ftpServerIp':'127.0.0.1','ftpServerPort':'" + ftpPort + "','ftpUser':'loader','ftpPassword':'secret'}}}");
    // run reads the configuration through SqoopConfiguration, which finds this folder by the
    // property.
    System.setProperty(SqoopConfiguration.CONFIG_DIR_PROPERTY, conf.getPath());
  }

  @AfterClass
  public static void tearDown() throws Exception {
    sshd.stop(true);
    ftpd.stop();
  }

  /**
   * Binds port 0 on loopback so the operating system picks a free port, then closes the socket and
   * returns that port number.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /**
   * Unlike JobTests.write, this takes a full File and creates missing parent folders first, so
   * nested inputs such as sub/b.csv can be written.
   */
  private static void write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Stores the job as repository/jobs/<name>.json and runs it with SqoopConfiguration's context,
   * expecting SUCCEEDED. It returns the printed text that the assertions search.
   */
  private static String run(String name, String job) throws Exception {
    JobTests.write(conf, "repository/jobs/" + name + ".json", job);
    return JobTests.run(conf, SqoopConfiguration.getInstance().getContext(), name, SubmissionStatus.SUCCEEDED);
  }

  /**
   * The file argument is a JSON object inserted as is. The input folder goes in as a file: URI,
   * and the job runs two extractors.
   */
  private static String export(String link, File in, String file) {
    return "{'type':'EXPORT','link':'" + link + "','connectorJobConfig':{'file':" + file + "},"
        + "'frameworkJobConfig':{'input':{'sourceType':'HDFS','inputDirectory':'" + in.toURI() + "'},"
        + "'throttling':{'extractors':2}},'transformation':[" + CSV_TO_FILE + "]}";
  }

  /**
   * steps may be empty, which gives an empty transformation list, as in the binary FTP import.
   */
  private static String importTo(String link, File out, String file, String steps) {
    return "{'type':'IMPORT','link':'" + link + "','connectorJobConfig':{'file':" + file + "},"
        + "'frameworkJobConfig':{'output':{'storageType':'HDFS','outputDirectory':'" + out.toURI() + "'},"
        + "'throttling':{'extractors':2}},'transformation':[" + steps + "]}";
  }

  @Test
  public void exportsFilesToSftpServerFileByFileIntoANewFolder() throws Exception {
    File in = folder.newFolder("export-sftp");
    write(new File(in, "a.csv"), "1,alice\n2,bob\n");
    write(new File(in, "sub/b.csv"), "3,carol\n");
    // An empty input must produce an empty file at the target, not no file.
    write(new File(in, "empty.csv"), "");
    String printed = run("export_sftp", export("sftp", in, "{'outputPath':'/out','fileOprType':'IGNORE'}"));

    assertTrue(printed, printed.contains("Source: HDFS:" + in.toURI()) && printed.contains("Target: SFTP:/out"));
    // 3 = two rows from a.csv, plus one from sub/b.csv, plus none from empty.csv.
    assertEquals(3, JobTests.counter(printed, "ROWS_WRITTEN"));
    assertEquals("ALICE|1\nBOB|2\n", read(new File(sftpRoot, "out/a.csv")));
    assertEquals("CAROL|3\n", read(new File(sftpRoot, "out/sub/b.csv")));
    assertEquals("", read(new File(sftpRoot, "out/empty.csv")));
  }

  @Test
  public void exportToFtpServerInIgnoreModeLeavesFilesThatExist() throws Exception {
    File in = folder.newFolder("export-ftp");
    write(new File(in, "a.csv"), "1,alice\n");
    write(new File(in, "b.csv"), "2,bob\n");
    // A file already at the target; in IGNORE mode the job must leave it as it is.
    write(new File(ftpRoot, "out/a.csv"), "kept\n");
    String printed = run("export_ftp", export("ftp", in, "{'outputPath':'/out','fileOprType':'IGNORE'}"));

    assertTrue(printed, printed.contains("Target: FTP:/out"));
    // ROWS_READ is 1 because the job skips a.csv, whose target exists, and reads only b.csv.
    assertEquals(1, JobTests.counter(printed, "ROWS_READ"));
    assertEquals("kept\n", read(new File(ftpRoot, "out/a.csv")));
    assertEquals("BOB|2\n", read(new File(ftpRoot, "out/b.csv")));
  }

  @Test
  public void importsSftpFilesLineByLineKeepingTheirFolders() throws Exception {
    write(new File(sftpRoot, "in/x.txt"), "1,alice\n2,bob\n");
    write(new File(sftpRoot, "in/d/y.txt"), "3,carol\n");
    // Does not match the *.txt filter, so it must not be imported.
    write(new File(sftpRoot, "in/d/skip.log"), "4,dave\n");
    // The output folder is not created here; the job must make it.
    File out = new File(folder.getRoot(), "import-sftp");
    String printed = run("import_sftp", importTo("sftp", out,
        "{'inputPath':'/in','fileFilter':'*.txt','keepDirStructure':'true'}", CSV_TO_FILE));

    // The target prints as file: plus the path. The trailing newline makes the match end exactly
    // at the path.
    assertTrue(printed, printed.contains("Source: SFTP:/in") && printed.contains("Target: HDFS:file:" + out.getPath() + "\n"));
    assertEquals(3, JobTests.counter(printed, "ROWS_WRITTEN"));
    // Each source file becomes a sequence file named with ".seq" appended. keepDirStructure keeps
    // d/ in the output path.
    assertEquals("[ALICE|1, BOB|2]", sequenceLines(new File(out, "x.txt.seq")).toString());
    assertEquals("[CAROL|3]", sequenceLines(new File(out, "d/y.txt.seq")).toString());
    assertFalse(new File(out, "d/skip.log.seq").exists());
  }

  @Test
  public void importFromFtpServerCopiesBinaryFilesWhole() throws Exception {
    // Holds every byte value 0 to 255 once, so any byte changed by text handling fails the
    // comparison.
    byte[] data = new byte[256];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    Files.createDirectories(new File(ftpRoot, "bin/d").toPath());
    Files.write(new File(ftpRoot, "bin/one.bin").toPath(), data);
    // CR LF checks that line endings pass through unchanged.
    Files.write(new File(ftpRoot, "bin/d/two.bin").toPath(), "two\r\n".getBytes(StandardCharsets.UTF_8));
    File out = new File(folder.getRoot(), "import-ftp");
    String printed = run("import_ftp", importTo("ftp", out, "{'inputPath':'/bin','isBinary':'true'}", ""));

    // With isBinary each file counts as one row: one.bin and d/two.bin give 2.
    assertEquals(2, JobTests.counter(printed, "ROWS_WRITTEN"));
    assertArrayEquals(data, Files.readAllBytes(new File(out, "one.bin").toPath()));
    assertEquals("two\r\n", read(new File(out, "d/two.bin")));
    // Names starting with a dot are dropped, such as checksum files Hadoop's local file system can
    // write beside outputs, so only the copied entries are compared.
    List<String> names = new ArrayList<String>();
    for (String name : out.list()) {
      if (!name.startsWith(".")) {
        names.add(name);
      }
    }
    // File.list has no set order, so the names are sorted before comparing.
    Collections.sort(names);
    assertEquals("[d, one.bin]", names.toString());
  }

  /**
   * Reads each record's Text key, with a NullWritable value, and returns the keys as strings in
   * file order.
   */
  private static List<String> sequenceLines(File file) throws IOException {
    List<String> lines = new ArrayList<String>();
    // The local file system is used only to supply a Configuration to the reader.
    FileSystem fs = FileSystem.getLocal(new Configuration());
    try (SequenceFile.Reader reader = new SequenceFile.Reader(fs.getConf(), SequenceFile.Reader.file(new Path(file.toURI())))) {
      Text line = new Text();
      while (reader.next(line, NullWritable.get())) {
        lines.add(line.toString());
      }
    }
    return lines;
  }
}
