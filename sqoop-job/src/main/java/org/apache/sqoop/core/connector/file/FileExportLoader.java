package org.apache.sqoop.core.connector.file;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.CommonConstants;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.DataReader;
import org.apache.sqoop.framework.configuration.FileOprType;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.LoaderContext;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the lines of an EXPORT to one server of the link (the map task's number modulo the
 * number of output paths): the records are [source file, input path, line] (HdfsExportExtractor
 * with a file server as target), and each source file becomes the file of the same path below
 * the server's output path. A file that exists there is handled by the form's fileOprType: ERROR
 * (default) fails, IGNORE keeps it and drops the new lines, RENAME writes NAME_<MapReduce job
 * id>.EXT beside it, APPEND appends, OVERRIDE replaces it.
 */
public class FileExportLoader extends Loader {

  private static final Logger LOG = LoggerFactory.getLogger(FileExportLoader.class);

  @Override
  public void load(LoaderContext context, Object connectionConfiguration, Object jobConfiguration) throws Exception {
    FileForm form = form(jobConfiguration);
    String[] paths = StringUtils.split(form.outputPath, ";");
    String[] attempt = ConfigurationUtils.getTaskAttempt(context);
    int index = Integer.parseInt(attempt[4]) % paths.length;
    String encoding = StringUtils.isBlank(form.encodeType) ? "UTF-8" : StringUtils.split(form.encodeType, ";")[index];
    String lineDelimiter = StringUtils.defaultIfEmpty(
        context.getString("loader.job.connector.context.org.apache.loader.trans.output.line_delimiter"), "\n");
    FileServer server = ((FileServerLink) connectionConfiguration).connect(index);
    DataReader reader = context.getDataReader();
    Writer writer = null;
    try {
      String current = null;
      Object[] record;
      while ((record = reader.readArrayRecord()) != null) {
        if (!record[0].equals(current)) {
          current = (String) record[0];
          if (writer != null) {
            writer.close();
          }
          writer = open(server, target(paths[index], current, (String) record[1]), form, encoding,
              attempt[1] + "_" + attempt[2]);
        }
        if (writer != null && !CommonConstants.EMPTY_FILE_TAG.equals(record[2])) {
          writer.write(record[2] + lineDelimiter);
        }
      }
      if (writer != null) {
        writer.close();
        writer = null;
      }
    } finally {
      IOUtils.closeQuietly(writer);
      server.close();
    }
  }

  /** The source file's path below the input path, below the output path (its name when it is the input path). */
  private static String target(String outputPath, String fileName, String inputPath) {
    String subPath = StringUtils.substringAfter(fileName, inputPath);
    if (StringUtils.isBlank(subPath)) {
      subPath = "/" + StringUtils.substringAfterLast(fileName, "/");
    }
    return StringUtils.removeEnd(outputPath, "/") + subPath;
  }

  private static Writer open(FileServer server, String path, FileForm form, String encoding, String mapReduceJobID)
      throws IOException {
    boolean append = false;
    if (server.exists(path)) {
      FileOprType fileOprType = form.fileOprType == null ? FileOprType.ERROR : form.fileOprType;
      switch (fileOprType) {
        case IGNORE:
          LOG.info("{} exists, kept", path);
          return null;
        case RENAME:
          String name = StringUtils.substringAfterLast(path, "/");
          path = StringUtils.substringBeforeLast(path, "/") + "/" + (name.contains(".")
              ? StringUtils.substringBeforeLast(name, ".") + "_" + mapReduceJobID + "." + StringUtils.substringAfterLast(name, ".")
              : name + "_" + mapReduceJobID);
          break;
        case APPEND:
          append = true;
          break;
        case OVERRIDE:
          break;
        default:
          throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, "The file " + path + " exists.");
      }
    }
    LOG.info("Writing {}", path);
    OutputStream out = server.create(path, append);
    if (Boolean.TRUE.equals(form.isCompressive)) {
      out = new GZIPOutputStream(out);
    }
    return new BufferedWriter(new OutputStreamWriter(out, encoding));
  }

  /** The file form of an SFTP or FTP EXPORT job configuration. */
  static FileForm form(Object jobConfiguration) {
    if (jobConfiguration instanceof org.apache.sqoop.core.connector.sftp.configuration.ExportJobConfiguration) {
      return ((org.apache.sqoop.core.connector.sftp.configuration.ExportJobConfiguration) jobConfiguration).file;
    }
    return ((org.apache.sqoop.core.connector.ftp.configuration.ExportJobConfiguration) jobConfiguration).file;
  }
}
