package org.apache.sqoop.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.sqoop.common.MapContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.CoreError;

/**
 * The server settings: sqoop.properties in the config folder that the system property
 * sqoop.config.dir names (default: conf in the working folder).
 */
public class SqoopConfiguration {

  private static final Logger LOG = Logger.getLogger(SqoopConfiguration.class);

  public static final String CONFIG_DIR_PROPERTY = "sqoop.config.dir";

  private static final String CONFIG_FILE = "sqoop.properties";

  private static final String REPOSITORY_DIR_KEY = "org.apache.sqoop.repository.dir";

  private static SqoopConfiguration instance;

  private final File configDir;

  private final MapContext context;

  public static synchronized SqoopConfiguration getInstance() {
    if (instance == null) {
      instance = new SqoopConfiguration(new File(System.getProperty(CONFIG_DIR_PROPERTY, "conf")));
    }
    return instance;
  }

  private SqoopConfiguration(File configDir) {
    this.configDir = configDir.getAbsoluteFile();
    File file = new File(this.configDir, CONFIG_FILE);
    this.context = new MapContext(load(file));
    LOG.info("Settings read from " + file);
  }

  /** Reads a properties file (UTF-8) into a map. */
  public static Map<String, String> load(File file) {
    Properties properties = new Properties();
    try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      properties.load(reader);
    } catch (IOException e) {
      throw new SqoopException(CoreError.CORE_0001, "can't read " + file, e);
    }
    Map<String, String> map = new HashMap<String, String>();
    for (String name : properties.stringPropertyNames()) {
      map.put(name, properties.getProperty(name).trim());
    }
    return map;
  }

  /** The config folder; the other settings files and relative folders are taken from it. */
  public File getConfigDir() {
    return configDir;
  }

  /** The repository folder of the settings (default: repository), relative to the config folder. */
  public File getRepositoryDir() {
    File repositoryDir = new File(context.getString(REPOSITORY_DIR_KEY, "repository"));
    return repositoryDir.isAbsolute() ? repositoryDir : new File(configDir, repositoryDir.getPath());
  }

  public MapContext getContext() {
    return context;
  }
}
