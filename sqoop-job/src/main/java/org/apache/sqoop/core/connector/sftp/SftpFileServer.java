/*
 * Serves one SFTP server of a link through a single JSch session and SFTP channel. Both are opened
 * in the constructor and released by close. Listing goes through SftpUtil, while reads, writes and
 * existence checks use the channel directly and turn SftpException into IOException. create builds
 * any missing parent directories before writing.
 */
package org.apache.sqoop.core.connector.sftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.common.FilterType;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.core.connector.file.FileServer;
import org.apache.sqoop.core.connector.sftp.model.SftpFileBeanConn;
import org.apache.sqoop.core.connector.sftp.util.SftpUtil;
import org.apache.sqoop.etl.io.FileBean;

/**
 * An SFTP server of a link (JSch, through SftpUtil).
 */
public class SftpFileServer extends FileServer {

  /**
   * Shared by list calls, which set its input path before each listing.
   */
  private final SftpFileBeanConn conn;

  private final Session session;

  private final ChannelSftp channel;

  public SftpFileServer(String ip, int port, String user, String password) {
    conn = new SftpFileBeanConn(ip, port, user, password);
    session = SftpUtil.getSftpSession(ip, port, user, password);
    try {
      // If the channel can't be opened, the session just created is closed before the exception
      // propagates, so a failed construction leaves nothing open.
      channel = SftpUtil.getSftpChannel(session);
    } catch (RuntimeException e) {
      SftpUtil.closeSftpRes(null, session);
      throw e;
    }
  }

  @Override
  public List<FileBean> list(String path, String fileFilter, String pathFilter) {
    conn.setInputPath(path);
    List<FileBean> files = SftpUtil.lsFileBeans(session, channel, fileFilter, pathFilter, FilterType.WILDCARD, conn);
    // A null result from SftpUtil is reported as a missing path.
    if (files == null) {
      throw new SqoopException(SftpConnectorError.FIND_FILE_FAILED, path + " does not exist");
    }
    return files;
  }

  @Override
  public InputStream open(String path) throws IOException {
    try {
      return channel.get(path);
    } catch (SftpException e) {
      throw new IOException(path + ": " + e.getMessage(), e);
    }
  }

  @Override
  public OutputStream create(String path, boolean append) throws IOException {
    try {
      String dir = "";
      // Each parent is built as a prefix starting at "/". For "/a/b/c.txt" this checks and, when
      // missing, creates "/a" and then "/a/b".
      for (String name : StringUtils.split(StringUtils.substringBeforeLast(path, "/"), '/')) {
        dir += "/" + name;
        if (!exists(dir)) {
          channel.mkdir(dir);
        }
      }
      // The append flag picks whether an existing file is extended or replaced.
      return channel.put(path, append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
    } catch (SftpException e) {
      throw new IOException(path + ": " + e.getMessage(), e);
    }
  }

  @Override
  public boolean exists(String path) throws IOException {
    try {
      channel.stat(path);
      return true;
    } catch (SftpException e) {
      // Only a no-such-file status means absent; any other failure, such as a denied permission,
      // is raised as an IOException.
      if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
        return false;
      }
      throw new IOException(path + ": " + e.getMessage(), e);
    }
  }

  @Override
  public void close() {
    SftpUtil.closeSftpRes(channel, session);
  }
}
