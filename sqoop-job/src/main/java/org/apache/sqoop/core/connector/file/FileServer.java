package org.apache.sqoop.core.connector.file;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.etl.io.FileBean;

/**
 * One connection to one SFTP or FTP server of a link: its files as the file connectors read and
 * write them.
 */
public abstract class FileServer implements Closeable {

  private static final int SAMPLE_LINES = 10;

  /** The files below path (in every subfolder) that the filters keep. */
  public abstract List<FileBean> list(String path, String fileFilter, String pathFilter);

  public abstract InputStream open(String path) throws IOException;

  /** A stream that writes the file (its folders are made first), from its end when append. */
  public abstract OutputStream create(String path, boolean append) throws IOException;

  public abstract boolean exists(String path) throws IOException;

  @Override
  public abstract void close();

  /**
   * The first lines of the file that request key "path" names, on the link's first server, read
   * with the charset of "encodeType" (default UTF-8).
   */
  public static List<String> sample(FileServerLink link, Map<String, String> request) throws IOException {
    List<String> lines = new ArrayList<String>();
    FileServer server = link.connect(0);
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(server.open(request.get("path")),
          StringUtils.defaultIfEmpty(request.get("encodeType"), "UTF-8")));
      String line;
      while (lines.size() < SAMPLE_LINES && (line = reader.readLine()) != null) {
        lines.add(line);
      }
    } finally {
      // A transfer left before its end may fail on close (FTP: 426); the lines are read.
      IOUtils.closeQuietly(reader);
      server.close();
    }
    return lines;
  }
}
