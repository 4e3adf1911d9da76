/*
 * Holds one FTP server's address and login, with mode, protocol and file-name encoding passed in
 * an Object array. It also holds the input path that FtpFileServer.list sets before each listing.
 */
package org.apache.sqoop.core.connector.ftp.model;

/**
 * One FTP server (with its mode, protocol and file-name encoding) and the path, encoding and compression of its files.
 */
public class FtpFileBeanConn {

  private final String ip;

  private final int port;

  private final String user;

  private final String password;

  /**
   * Positions are 0 mode, 1 protocol and 2 file-name encoding, as ConnectionConfiguration fills
   * them; each getter turns a null entry into null.
   */
  private final Object[] connectParams;

  private boolean compressive;

  private String encodeType;

  /**
   * Mutable: each list call overwrites it, and FtpUtil.lsFileBeans reads it as the listing root.
   */
  private String inputPath;

  public FtpFileBeanConn(String ip, int port, String user, String password, Object[] connectParams) {
    this.ip = ip;
    this.port = port;
    this.user = user;
    this.password = password;
    this.connectParams = connectParams;
  }

  /** ACTIVE or PASSIVE. */
  public String getMode() {
    return connectParams[0] == null ? null : connectParams[0].toString();
  }

  /** FTP or FTPS. */
  public String getProtocol() {
    return connectParams[1] == null ? null : connectParams[1].toString();
  }

  public String getFileNameEncoding() {
    return connectParams[2] == null ? null : connectParams[2].toString();
  }

  public String getIp() {
    return ip;
  }

  public int getPort() {
    return port;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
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
