/*
 * Writes two JDBC links and three jobs into the repository, starts the server and connects a JMX
 * client to the monitor's RMI registry. It polls the monitor MBean until the link and job counts
 * show up, since they are filled in after the server start returns.
 */
package org.apache.sqoop.server;

import static org.junit.Assert.assertEquals;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.sqoop.core.SqoopConfiguration;
import org.junit.Test;

/**
 * A JMX client reads the numbers of links and jobs in the repository. The monitor registers
 * its MBean through 127.0.0.1:21353, so the settings put the registry there.
 */
public class MonitorJmxTest extends ServerFixture {

  @Test
  public void jmxGivesTheNumbersOfLinksAndJobs() throws Exception {
    writeConf(21353);
    // Both links may share one in-memory database; only the count of link files matters here.
    writeDerbyLink("a", "jmxdb");
    writeDerbyLink("b", "jmxdb");
    for (String job : new String[] {"j1", "j2", "j3"}) {
      // Every job points at link a; the job count is taken from the three job files.
      write("repository/jobs/" + job + ".json", "{\"name\": \"" + job + "\", \"type\": \"IMPORT\", \"link\": \"a\"}");
    }
    startServer();

    // Host and port are read back from the loaded settings, so the client connects exactly where
    // writeConf put the registry.
    String host = SqoopConfiguration.getInstance().getContext().getString("org.apache.sqoop.rmi.registry.host");
    String port = SqoopConfiguration.getInstance().getContext().getString("org.apache.sqoop.rmi.registry.port");
    try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi"))) {
      MBeanServerConnection connection = jmx.getMBeanServerConnection();
      ObjectName name = new ObjectName("org.apache.sqoop.monitor.loaderservice:type=LoaderServiceStatusMBean");
      // the refreshers read the repository in their own threads at start
      long deadline = System.currentTimeMillis() + 10000;
      // Polls every 100 ms for up to 10 s; the asserts after the loop still run, so a timeout
      // shows which count was wrong.
      while (System.currentTimeMillis() < deadline
          && !(Long.valueOf(2).equals(connection.getAttribute(name, "TotalLoaderLinksNum"))
              && Long.valueOf(3).equals(connection.getAttribute(name, "TotalLoaderJobsNum")))) {
        Thread.sleep(100);
      }
      // The attributes come back as Long, so the expected values are longs.
      assertEquals(2L, connection.getAttribute(name, "TotalLoaderLinksNum"));
      assertEquals(3L, connection.getAttribute(name, "TotalLoaderJobsNum"));
    }
  }
}
