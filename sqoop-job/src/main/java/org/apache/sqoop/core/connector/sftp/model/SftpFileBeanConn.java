/*
 * Holds the login of one SFTP server, fixed at construction, and the input path, encoding and
 * compression flag, which are set afterwards through setters; lsFileBeans reads the input path to
 * find where to start listing.
 */
package org.apache.sqoop.core.connector.sftp.model;

/**
 * One SFTP server and the path, encoding and compression of its files.
 */
public class SftpFileBeanConn {

  private final String ip;

  private final int port;

  private final String user;

  private final String password;

  private boolean compressive;

  private String encodeType;

  /**
   * Null until setInputPath is called; lsFileBeans normalizes it and walks the folders below it.
   */
  private String inputPath;

  public SftpFileBeanConn(String ip, int port, String user, String password) {
    this.ip = ip;
    this.port = port;
    this.user = user;
    this.password = password;
  }

  public void setCompressive(boolean compressive) {
    this.compressive = compressive;
  }

  public void setEncodeType(String encodeType) {
    this.encodeType = encodeType;
  }

  public String getInputPath() {
    return inputPath;
  }

  public void setInputPath(String inputPath) {
    this.inputPath = inputPath;
  }
}
