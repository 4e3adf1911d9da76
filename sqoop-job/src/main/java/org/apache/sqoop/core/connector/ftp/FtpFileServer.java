/*
 * Wraps one logged-in commons-net FTPClient. Listing stores the root on the connection bean and
 * walks it through FtpUtil. open and create hand out data streams whose close also reads the
 * server's transfer reply, so a stream must be closed before the client is used again.
 */
package org.apache.sqoop.core.connector.ftp;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.sqoop.common.FilterType;
import org.apache.sqoop.core.connector.file.FileServer;
import org.apache.sqoop.core.connector.ftp.model.FtpFileBeanConn;
import org.apache.sqoop.core.connector.ftp.util.FtpUtil;
import org.apache.sqoop.etl.io.FileBean;

/**
 * An FTP server of a link (commons-net, through FtpUtil). Its streams end their transfer when
 * closed.
 */
public class FtpFileServer extends FileServer {

  private final FtpFileBeanConn conn;

  private final FTPClient client;

  public FtpFileServer(FtpFileBeanConn conn) {
    this.conn = conn;
    client = FtpUtil.connectServer(conn);
  }

  @Override
  public List<FileBean> list(String path, String fileFilter, String pathFilter) {
    // Stored on the shared connection bean, where lsFileBeans reads it as the root.
    conn.setInputPath(path);
    return FtpUtil.lsFileBeans(client, fileFilter, pathFilter, FilterType.WILDCARD, conn);
  }

  @Override
  public InputStream open(final String path) throws IOException {
    InputStream in = client.retrieveFileStream(path);
    // null means the server refused the transfer; its reply text goes into the exception.
    if (in == null) {
      throw new IOException(path + ": " + client.getReplyString());
    }
    return new FilterInputStream(in) {
      @Override
      public void close() throws IOException {
        super.close();
        // After the data stream closes, completePendingCommand reads the transfer's final reply;
        // without it that reply would be left for the next command.
        complete(path);
      }
    };
  }

  @Override
  public OutputStream create(final String path, boolean append) throws IOException {
    String dir = "";
    // Makes each parent folder from the top down and ignores failures such as an existing folder:
    // /a/b/c.txt makes /a, then /a/b.
    for (String name : StringUtils.split(StringUtils.substringBeforeLast(path, "/"), '/')) {
      dir += "/" + name;
      client.makeDirectory(dir);
    }
    OutputStream out = append ? client.appendFileStream(path) : client.storeFileStream(path);
    if (out == null) {
      throw new IOException(path + ": " + client.getReplyString());
    }
    return new FilterOutputStream(out) {
      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        // Writes the block at once instead of using FilterOutputStream's byte-by-byte default.
        out.write(b, off, len);
      }

      @Override
      public void close() throws IOException {
        super.close();
        complete(path);
      }
    };
  }

  private void complete(String path) throws IOException {
    if (!client.completePendingCommand()) {
      throw new IOException(path + ": " + client.getReplyString());
    }
  }

  @Override
  public boolean exists(String path) throws IOException {
    // True when listing the path returns any entry.
    return client.listFiles(path).length > 0;
  }

  @Override
  public void close() {
    FtpUtil.disconnect(client);
  }
}
