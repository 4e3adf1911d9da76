package org.apache.sqoop.core.connector.sftp.configuration;

/**
 * The job configuration of an EXPORT to the SFTP connector.
 */
public class ExportJobConfiguration {

  public ExportFileForm file = new ExportFileForm();
}
