/*
 * Opens FTP or FTPS sessions configured from an FtpFileBeanConn, lists files recursively below the
 * connection's input path, and closes sessions. FtpFileServer uses all three, and failures come
 * out as SqoopException with FtpConnectorError codes.
 */
package org.apache.sqoop.core.connector.ftp.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.sqoop.common.FilterType;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.core.connector.ftp.FtpConnectorError;
import org.apache.sqoop.core.connector.ftp.model.FtpFileBeanConn;
import org.apache.sqoop.etl.io.FileBean;
import org.apache.sqoop.utils.CommonTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FTP connections and file listings (commons-net).
 */
public final class FtpUtil {

  private static final Logger LOG = LoggerFactory.getLogger(FtpUtil.class);

  public static FTPClient connectServer(FtpFileBeanConn conn) {
    // "FTPS" in any case gives an FTPSClient; any other value, or none, gives plain FTP.
    FTPClient client = "FTPS".equalsIgnoreCase(conn.getProtocol()) ? new FTPSClient() : new FTPClient();
    if (StringUtils.isNotBlank(conn.getFileNameEncoding())) {
      // Set before connect, so file names in commands and replies use this charset.
      client.setControlEncoding(conn.getFileNameEncoding());
    }
    try {
      client.connect(conn.getIp(), conn.getPort());
      // A greeting that is not a positive completion, or a refused login, disconnects first, so no
      // socket is left open.
      if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(conn.getUser(), conn.getPassword())) {
        disconnect(client);
        throw new SqoopException(FtpConnectorError.CONNECT_FAILED, conn.getUser() + "@" + conn.getIp() + ":" + conn.getPort());
      }
      // Any mode but ACTIVE, including none, gives passive mode.
      if ("ACTIVE".equalsIgnoreCase(conn.getMode())) {
        client.enterLocalActiveMode();
      } else {
        client.enterLocalPassiveMode();
      }
      // Binary type keeps file bytes unchanged; ASCII, the FTP default, could rewrite line
      // endings.
      client.setFileType(FTPClient.BINARY_FILE_TYPE);
      return client;
    } catch (IOException e) {
      // The SqoopException above is not an IOException, so only I/O failures reach this handler.
      disconnect(client);
      throw new SqoopException(FtpConnectorError.CONNECT_FAILED, conn.getIp() + ":" + conn.getPort(), e);
    }
  }

  /**
   * The files below the connection's input path (in every subfolder) whose names match
   * fileFilter and whose folders match pathFilter.
   */
  public static List<FileBean> lsFileBeans(FTPClient client, String fileFilter, String pathFilter,
      FilterType filterType, FtpFileBeanConn conn) {
    List<FileBean> files = new ArrayList<FileBean>();
    String root = CommonTools.normalizeFileName(conn.getInputPath());
    try {
      // root is both where the walk starts and the input path that each FileBean records.
      ls(client, root, root, fileFilter, pathFilter, filterType, files);
    } catch (IOException e) {
      throw new SqoopException(FtpConnectorError.FIND_FILE_FAILED, root, e);
    }
    return files;
  }

  private static void ls(FTPClient client, String root, String dir, String fileFilter, String pathFilter,
      FilterType filterType, List<FileBean> files) throws IOException {
    for (FTPFile file : client.listFiles(dir)) {
      String name = file.getName();
      // Skipping . and .. keeps the walk from recursing into the same folder or its parent.
      if (".".equals(name) || "..".equals(name)) {
        continue;
      }
      String path = dir + "/" + name;
      if (file.isDirectory()) {
        ls(client, root, path, fileFilter, pathFilter, filterType, files);
      } else if (CommonTools.filterFile(path, fileFilter)
          && CommonTools.filterPath(dir, root, pathFilter, filterType)) {
        // Reached only when the file filter accepts the file's path and the path filter accepts
        // its folder against root.
        files.add(new FileBean(path, file.getSize(), root));
      }
    }
  }

  public static void disconnect(FTPClient client) {
    // Does nothing for null or an unconnected client, so it can be called again after a failure.
    if (client == null || !client.isConnected()) {
      return;
    }
    try {
      // Logout and disconnect fail separately, so a failed logout still closes the socket.
      client.logout();
    } catch (IOException e) {
      LOG.debug("FTP logout failed", e);
    }
    try {
      client.disconnect();
    } catch (IOException e) {
      LOG.debug("FTP disconnect failed", e);
    }
  }

  private FtpUtil() {
  }
}
