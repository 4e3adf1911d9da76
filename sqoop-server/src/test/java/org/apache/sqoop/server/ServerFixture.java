package org.apache.sqoop.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.sqoop.core.SqoopConfiguration;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Writes a config folder (settings, connectors, a repository) in a temp folder and starts the
 * server in-process on a free HTTP port. Each test class runs in its own JVM.
 */
public abstract class ServerFixture {

  protected static File conf;

  protected static SqoopServer server;

  /** A temp config folder with the given JMX registry port, the shipped connectors and links/ and jobs/. */
  protected static File writeConf(int registryPort) throws IOException {
    return writeConf("127.0.0.1", registryPort);
  }

  /** The same with the given JMX host; the next start reads these settings. */
  protected static File writeConf(String registryHost, int registryPort) throws IOException {
    conf = Files.createTempDirectory("sqoop-conf").toFile();
    write("sqoop.properties", "org.apache.sqoop.repository.dir=repository\n"
        + "org.apache.sqoop.http.port=0\n"
        + "org.apache.sqoop.rmi.registry.host=" + registryHost + "\n"
        + "org.apache.sqoop.rmi.registry.port=" + registryPort + "\n"
        + "org.apache.sqoop.rmi.connector.port=" + freePort() + "\n");
    Files.copy(new File("../conf/connectors.properties").toPath(), new File(conf, "connectors.properties").toPath());
    new File(conf, "repository/links").mkdirs();
    new File(conf, "repository/jobs").mkdirs();
    System.setProperty(SqoopConfiguration.CONFIG_DIR_PROPERTY, conf.getPath());
    try {
      Field instance = SqoopConfiguration.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    return conf;
  }

  protected static void write(String path, String text) throws IOException {
    Files.write(new File(conf, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** A link of the generic JDBC connector to an in-memory Derby database. */
  protected static void writeDerbyLink(String name, String database) throws IOException {
    write("repository/links/" + name + ".json", "{\"name\": \"" + name + "\", \"connector\": \"generic-jdbc-connector\","
        + " \"linkConfig\": {\"linkConfig\": {\"jdbcDriver\": \"org.apache.derby.jdbc.EmbeddedDriver\","
        + " \"connectionString\": \"jdbc:derby:memory:" + database + ";create=true\"}}}");
  }

  protected static SqoopServer startServer() throws Exception {
    server = new SqoopServer();
    server.start();
    return server;
  }

  protected static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** The HTTP status and the JSON reply of a request. */
  protected static class Reply {

    public final int status;

    public final JSONObject json;

    Reply(int status, JSONObject json) {
      this.status = status;
      this.json = json;
    }
  }

  /** Sends a request to /v1/linkmeta/PATH (with a JSON body if one is given). */
  protected static Reply call(String method, String path, String body) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/v1/linkmeta/" + path).openConnection();
    http.setRequestMethod(method);
    if (body != null) {
      http.setDoOutput(true);
      http.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = http.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = http.getResponseCode();
    try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
      return new Reply(status, (JSONObject) new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }
  }
}
