package org.apache.sqoop.framework.configuration;

/**
 * The framework's side of a connection; its stores take their settings from the job's
 * configuration.
 */
public class ConnectionConfiguration {
}
