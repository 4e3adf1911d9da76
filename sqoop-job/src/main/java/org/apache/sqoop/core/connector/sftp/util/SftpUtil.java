/*
 * Opens JSch SFTP sessions with a password, opens SFTP channels on them, lists matching files
 * below a connection's input path, and closes both. Callers get a session with getSftpSession,
 * open a channel on it with getSftpChannel, pass the channel to lsFileBeans, and release both with
 * closeSftpRes. A JSchException while connecting becomes SqoopException CONNECT_FAILED. An
 * SftpException while listing becomes FIND_FILE_FAILED, except a missing path, which gives null
 * instead of a list.
 */
package org.apache.sqoop.core.connector.sftp.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.Session;
import org.apache.sqoop.common.FilterType;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.core.connector.sftp.SftpConnectorError;
import org.apache.sqoop.core.connector.sftp.model.SftpFileBeanConn;
import org.apache.sqoop.etl.io.FileBean;
import org.apache.sqoop.utils.CommonTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP sessions and file listings (JSch).
 */
public final class SftpUtil {

  private static final Logger LOG = LoggerFactory.getLogger(SftpUtil.class);

  /**
   * Used as the connect timeout in milliseconds for both the session and the channel, so 30000 is
   * 30 seconds.
   */
  private static final int TIMEOUT_MS = 30000;

  public static Session getSftpSession(String ip, int port, String user, String password) {
    try {
      Session session = new JSch().getSession(user, ip, port);
      session.setPassword(password);
      Properties config = new Properties();
      config.put("StrictHostKeyChecking", "no");
      session.setConfig(config);
      // connect throws JSchException on timeout or a refused login, and the catch adds
      // user@ip:port to the error.
      session.connect(TIMEOUT_MS);
      return session;
    } catch (JSchException e) {
      throw new SqoopException(SftpConnectorError.CONNECT_FAILED, user + "@" + ip + ":" + port, e);
    }
  }

  public static ChannelSftp getSftpChannel(Session session) {
    try {
      // The channel runs over the session's connection, so the session passed in must already be
      // connected.
      ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
      channel.connect(TIMEOUT_MS);
      return channel;
    } catch (JSchException e) {
      throw new SqoopException(SftpConnectorError.CONNECT_FAILED, e);
    }
  }

  /**
   * The files below the connection's input path (in every subfolder) whose names match
   * fileFilter and whose folders match pathFilter; null when the input path does not exist.
   */
  public static List<FileBean> lsFileBeans(Session session, ChannelSftp channel, String fileFilter,
      String pathFilter, FilterType filterType, SftpFileBeanConn conn) {
    List<FileBean> files = new ArrayList<FileBean>();
    // The normalized root is the folder where the walk starts, the base that pathFilter is judged
    // against, and the root recorded in each FileBean.
    String root = CommonTools.normalizeFileName(conn.getInputPath());
    try {
      ls(channel, root, root, fileFilter, pathFilter, filterType, files);
    } catch (SftpException e) {
      // A missing folder found anywhere in the walk, not only at the root, lands here and discards
      // what was already collected. Callers must tell null (no such path) apart from an empty list
      // (nothing matched).
      if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
        LOG.info("{} does not exist", root);
        return null;
      }
      throw new SqoopException(SftpConnectorError.FIND_FILE_FAILED, root, e);
    }
    return files;
  }

  private static void ls(ChannelSftp channel, String root, String dir, String fileFilter, String pathFilter,
      FilterType filterType, List<FileBean> files) throws SftpException {
    // channel.ls gives a raw Vector of LsEntry objects that includes the . and .. entries. Without
    // the skip below, the walk would recurse into the same folder without end.
    Vector<?> entries = channel.ls(dir);
    for (Object item : entries) {
      ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
      String name = entry.getFilename();
      if (".".equals(name) || "..".equals(name)) {
        continue;
      }
      // For example, dir /data and name a.txt give /data/a.txt.
      String path = dir + "/" + name;
      // Folders are walked depth first and are never added themselves. A file is added only if
      // CommonTools.filterFile accepts its full path and CommonTools.filterPath accepts its parent
      // folder relative to root.
      if (entry.getAttrs().isDir()) {
        ls(channel, root, path, fileFilter, pathFilter, filterType, files);
      } else if (CommonTools.filterFile(path, fileFilter)
          && CommonTools.filterPath(dir, root, pathFilter, filterType)) {
        files.add(new FileBean(path, entry.getAttrs().getSize(), root));
      }
    }
  }

  /**
   * Either argument may be null, so this can run in a finally block after an open that only partly
   * succeeded. The channel is closed before the session it runs on.
   */
  public static void closeSftpRes(ChannelSftp channel, Session session) {
    if (channel != null) {
      channel.disconnect();
    }
    if (session != null) {
      session.disconnect();
    }
    LOG.debug("SFTP channel and session closed");
  }

  private SftpUtil() {
  }
}
