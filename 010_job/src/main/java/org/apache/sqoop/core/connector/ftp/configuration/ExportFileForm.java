package org.apache.sqoop.core.connector.ftp.configuration;

import org.apache.sqoop.framework.configuration.FileOprType;

/**
 * Where an EXPORT writes its files (';'-list, one path per server) and how.
 */
public class ExportFileForm {

  public FileOprType fileOprType;

  public String outputPath;

  public String encodeType;

  public Boolean isCompressive;
}
