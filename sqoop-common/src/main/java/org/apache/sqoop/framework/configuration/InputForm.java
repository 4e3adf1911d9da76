package org.apache.sqoop.framework.configuration;

/**
 * What an EXPORT job reads: the kind of source, its directory and the filters of its files.
 */
public class InputForm {

  public SourceType sourceType;

  public String inputDirectory;

  public String fileFilter;

  public String pathFilter;

  public String hiveInstance;

  public String sparkInstance;
}
