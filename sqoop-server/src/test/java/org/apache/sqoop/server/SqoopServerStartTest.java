package org.apache.sqoop.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.sqoop.monitor.JMXServer;
import org.junit.Test;

/**
 * The server starts and serves; a JMX registry port that is taken is logged and HTTP is
 * still served. JMX is served on a loopback address only.
 */
public class SqoopServerStartTest extends ServerFixture {

  @Test
  public void servesWhenTheJmxRegistryPortIsTaken() throws Exception {
    final List<String> errors = new ArrayList<String>();
    Logger.getLogger(JMXServer.class).addAppender(new AppenderSkeleton() {
      @Override
      protected void append(LoggingEvent event) {
        if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
          errors.add(event.getRenderedMessage());
        }
      }

      @Override
      public void close() {
      }

      @Override
      public boolean requiresLayout() {
        return false;
      }
    });
    try (ServerSocket taken = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      writeConf(taken.getLocalPort());
      writeDerbyLink("db", "startdb");
      startServer();

      assertEquals(1, errors.size());
      assertTrue(errors.get(0), errors.get(0).startsWith("JMXServer start failed"));
      // a request without op gives the empty bean
      Reply reply = call("GET", "db", null);
      assertEquals(200, reply.status);
      assertTrue(reply.json.toJSONString(), reply.json.isEmpty());
    }
  }

  @Test
  public void jmxIsNotServedOnAllInterfaces() throws Exception {
    int registryPort = freePort();
    writeConf("0.0.0.0", registryPort);
    writeDerbyLink("db", "startdb");
    startServer();
    // JMX has no authentication: nothing listens on the registry port, so it can be taken
    new ServerSocket(registryPort).close();
  }
}
