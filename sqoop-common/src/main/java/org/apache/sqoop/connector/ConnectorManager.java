/*
 * Loads every connector named in connectors.properties once, on first use, and hands them out by
 * name. getInstance builds the single manager from that file in the config folder. The constructor
 * creates one instance per entry, and getSqoopConnector returns that shared instance.
 */
package org.apache.sqoop.connector;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.connector.spi.SqoopConnector;
import org.apache.sqoop.core.SqoopConfiguration;
import org.apache.sqoop.error.code.CoreError;

/**
 * The connectors, registered by name from connectors.properties in the config folder
 * (name=connector class).
 */
public class ConnectorManager {

  private static final Logger LOG = Logger.getLogger(ConnectorManager.class);

  private static final String CONNECTORS_FILE = "connectors.properties";

  private static ConnectorManager instance;

  private final Map<String, SqoopConnector> connectors = new HashMap<String, SqoopConnector>();

  public static synchronized ConnectorManager getInstance() {
    // If the constructor throws, instance stays null and the next call tries again.
    if (instance == null) {
      instance = new ConnectorManager(new File(SqoopConfiguration.getInstance().getConfigDir(), CONNECTORS_FILE));
    }
    return instance;
  }

  private ConnectorManager(File file) {
    for (Map.Entry<String, String> entry : SqoopConfiguration.load(file).entrySet()) {
      try {
        // The class needs a public no-argument constructor. A missing class, or one that is not a
        // SqoopConnector, stops the whole load with CORE_0001.
        connectors.put(entry.getKey(), (SqoopConnector) Class.forName(entry.getValue()).newInstance());
      } catch (ReflectiveOperationException | ClassCastException e) {
        throw new SqoopException(CoreError.CORE_0001, "can't load connector " + entry.getKey(), e);
      }
      LOG.info("Connector " + entry.getKey() + " registered: " + entry.getValue());
    }
  }

  public SqoopConnector getSqoopConnector(String name) {
    SqoopConnector connector = connectors.get(name);
    // An unknown name throws rather than returning null.
    if (connector == null) {
      throw new SqoopException(CoreError.CORE_0001, "no connector named " + name);
    }
    return connector;
  }
}
