package org.apache.sqoop.framework.configuration;

/**
 * Where an IMPORT job stores its records, how its files are compressed and what it does with a
 * target file that exists.
 */
public class OutputForm {

  public StorageType storageType;

  public String outputDirectory;

  public FileOprType fileOprType;

  public Boolean isClearData;

  public OutputCompression compression;
}
