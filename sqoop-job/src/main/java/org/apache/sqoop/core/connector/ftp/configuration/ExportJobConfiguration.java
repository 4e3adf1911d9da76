package org.apache.sqoop.core.connector.ftp.configuration;

/**
 * The job configuration of an EXPORT to the FTP connector.
 */
public class ExportJobConfiguration {

  public ExportFileForm file = new ExportFileForm();
}
