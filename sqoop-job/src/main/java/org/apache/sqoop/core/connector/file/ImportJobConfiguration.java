package org.apache.sqoop.core.connector.file;

/**
 * The job configuration of an IMPORT from the SFTP or FTP connector.
 */
public class ImportJobConfiguration {

  public ImportFileForm file = new ImportFileForm();
}
