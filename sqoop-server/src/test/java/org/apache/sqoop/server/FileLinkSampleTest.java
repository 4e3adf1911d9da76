/*
 * Runs an Apache FtpServer on loopback with a temp folder as the home of one user, then points an
 * FTP link at it and starts the Sqoop server. The test writes a large CSV into that home and asks
 * the server over HTTP for a sample of it by path. The FTP server is stopped after the class; the
 * Sqoop server lives until the JVM ends.
 */
package org.apache.sqoop.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Link metadata of an FTP link (Apache FtpServer in-process on loopback): the first lines of a file.
 */
public class FileLinkSampleTest extends ServerFixture {

  private static FtpServer ftpd;

  private static File root;

  @BeforeClass
  public static void start() throws Exception {
    // The FTP user's home; paths in requests such as /data/big.csv are resolved under it.
    root = Files.createTempDirectory("ftp-root").toFile();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    // The same port goes to the FTP listener and into the link JSON, so both must use this value.
    int port = freePort();
    listener.setPort(port);
    factory.addListener("default", listener.createListener());
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser user = new BaseUser();
    user.setName("loader");
    user.setPassword("secret");
    user.setHomeDirectory(root.getPath());
    // An empty authority list grants no write permission; the test only reads.
    user.setAuthorities(Collections.<Authority>emptyList());
    users.save(user);
    factory.setUserManager(users);
    ftpd = factory.createServer();
    ftpd.start();

    // A free JMX registry port, so the monitor starts without clashing with other servers.
    writeConf(freePort());
    // The link JSON holds no name field; requests address this link as files.
    write("repository/links/files.json", "{\"connector\": \"ftp-connector\", \"linkConfig\": {\"connection\": {"
        + "\"ftpServerIp\": \"127.0.0.1\", \"ftpServerPort\": \"" + port + "\", \"ftpUser\": \"loader\", \"ftpPassword\": \"secret\"}}}");
    startServer();
  }

  @AfterClass
  public static void stop() {
    ftpd.stop();
  }

  @Test
  public void sampleByPathGivesTheFirstLinesOfAFile() throws Exception {
    StringBuilder text = new StringBuilder();
    // 100000 lines make the file far longer than the sample, so the reply must stop after the
    // first lines and not return the whole file.
    for (int i = 1; i <= 100000; i++) {
      text.append(i).append(",row ").append(i).append('\n');
    }
    // The folder must exist before Files.write, which does not create parent folders.
    new File(root, "data").mkdirs();
    Files.write(new File(root, "data/big.csv").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

    // Split on '|' because each expected row, such as "1,row 1", holds a comma itself; ten rows
    // are expected.
    assertEquals(Arrays.asList(StringUtils.split("1,row 1|2,row 2|3,row 3|4,row 4|5,row 5|6,row 6|7,row 7|8,row 8|9,row 9|10,row 10", '|')),
        call("GET", "files?op=getSampleByPath&path=/data/big.csv", null).json.get("sample"));
  }
}
