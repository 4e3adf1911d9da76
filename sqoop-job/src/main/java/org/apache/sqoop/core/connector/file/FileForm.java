package org.apache.sqoop.core.connector.file;

import org.apache.sqoop.framework.configuration.FileOprType;

/**
 * Where an EXPORT writes its files (';'-list, one path per server) and how: what is done with a
 * file that exists (default ERROR), the charset of the lines (default UTF-8) and whether they are
 * gzipped.
 */
public class FileForm {

  public FileOprType fileOprType;

  public String outputPath;

  public String encodeType;

  public Boolean isCompressive;
}
