package org.apache.sqoop.core.connector.file;

/**
 * What an IMPORT reads: the files below inputPath (';'-list, one path per server) whose names
 * match fileFilter and whose folders match pathFilter (wildcards), their charset (default UTF-8),
 * whether they are gzipped, whether they are copied whole (isBinary) and whether the target keeps
 * their folders (keepDirStructure).
 */
public class ImportFileForm {

  public String inputPath;

  public String fileFilter;

  public String pathFilter;

  public String encodeType;

  public Boolean isCompressive;

  public Boolean isBinary;

  public Boolean keepDirStructure;
}
