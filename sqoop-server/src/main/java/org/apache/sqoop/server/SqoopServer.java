package org.apache.sqoop.server;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.sqoop.common.MapContext;
import org.apache.sqoop.connector.ConnectorManager;
import org.apache.sqoop.core.SqoopConfiguration;
import org.apache.sqoop.handler.HandlerUtils;
import org.apache.sqoop.handler.LinkMetaRequestHandler;
import org.apache.sqoop.monitor.MonitorService;
import org.apache.sqoop.repository.Repository;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The server start: reads the settings, opens the repository, registers the connectors, serves the
 * link metadata at /v1/linkmeta/LINKNAME on embedded Jetty and starts the JMX monitor.
 */
public class SqoopServer {

  private static final Logger LOG = Logger.getLogger(SqoopServer.class);

  private static final String HTTP_PORT_KEY = "org.apache.sqoop.http.port";

  private static final String LINKMETA_PATH = "/v1/linkmeta/*";

  private Server jetty;

  public void start() throws Exception {
    SqoopConfiguration configuration = SqoopConfiguration.getInstance();
    MapContext context = configuration.getContext();

    File repositoryDir = configuration.getRepositoryDir();
    HandlerUtils.setRepository(new Repository(repositoryDir));
    LOG.info("Repository opened: " + repositoryDir);

    ConnectorManager.getInstance();

    jetty = new Server(context.getInt(HTTP_PORT_KEY, 12000));
    ServletContextHandler handler = new ServletContextHandler();
    handler.addServlet(new ServletHolder(new RequestHandlerServlet(new LinkMetaRequestHandler())), LINKMETA_PATH);
    jetty.setHandler(handler);
    jetty.start();
    LOG.info("Serving link metadata on port " + getPort() + " at /v1/linkmeta/<linkName>");

    // after HTTP: a JMX registry port held by another program delays the monitor, not the API
    MonitorService monitorService = new MonitorService();
    monitorService.init();
    monitorService.start();
  }

  /** The HTTP port served (the one picked when the settings say 0). */
  public int getPort() {
    return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
  }

  public void stop() throws Exception {
    jetty.stop();
  }

  public static void main(String[] args) throws Exception {
    SqoopServer server = new SqoopServer();
    try {
      server.start();
    } catch (Exception e) {
      LOG.fatal("Server start failed", e);
      System.exit(1);
    }
    server.jetty.join();
  }
}
