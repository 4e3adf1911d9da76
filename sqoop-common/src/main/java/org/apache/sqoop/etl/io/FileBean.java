package org.apache.sqoop.etl.io;

/**
 * A file found on a source: its full name, its size in bytes and the path it was listed under.
 */
public class FileBean {

  private final String fileName;

  private final long fileSize;

  private final String inputPath;

  public FileBean(String fileName, long fileSize, String inputPath) {
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.inputPath = inputPath;
  }

  public String getFileName() {
    return fileName;
  }

  public long getFileSize() {
    return fileSize;
  }

  public String getInputPath() {
    return inputPath;
  }
}
