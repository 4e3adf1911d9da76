/*
 * Runs one map task of a file-server IMPORT over its FileImportPartition. In line mode it decodes
 * each file and passes its lines through a TransEngine; in binary mode it copies each file's bytes
 * into the output file system. Both modes share one cached server connection through server(),
 * which extract closes at the end. Both also fill the counters that the getters report, and an
 * IOException from any stream ends the task as MAPRED_EXEC_0017.
 */
package org.apache.sqoop.core.connector.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.sqoop.CommonConstants;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.DataWriter;
import org.apache.sqoop.framework.configuration.ImportJobConfiguration;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.apache.sqoop.job.mr.HDFSClient;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.transformation.TransEngine;
import org.apache.sqoop.utils.ObsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the remote files of its partition. Lines: each line goes through the job's steps (the
 * file's name as SOURCE_FILE_NAME) and what the last step gives is written; with the directory
 * structure kept, as [file name, input path, line] (an empty file as EMPTY_FILE_TAG), which
 * HdfsSequenceImportLoader writes one sequence file per source file. Binary: each file is copied
 * whole to the output directory's folder of this task attempt (below its input path's layout),
 * the attempt's mark file is made for the job commit, and one record (the number of files) goes
 * to HdfsBinaryImportLoader.
 */
public class FileImportExtractor extends Extractor<FileServerLink, FileImportPartition> {

  private static final Logger LOG = LoggerFactory.getLogger(FileImportExtractor.class);

  /**
   * In line mode this counts lines read; in binary mode it counts files started, incremented
   * before the copy, so a failed copy is counted too.
   */
  private long rowsRead = 0;

  private long rowsWritten = 0;

  private long rowsSkipped = 0;

  private FileServer server;

  /**
   * Link index of server; -1 while no connection is open.
   */
  private int serverIndex = -1;

  @Override
  public void extract(ExtractorContext context, FileServerLink link, Object connectorJob, Object frameworkJob,
      FileImportPartition partition) {
    ImportFileForm form = ((org.apache.sqoop.core.connector.file.ImportJobConfiguration) connectorJob).file;
    try {
      if (Boolean.TRUE.equals(form.isBinary)) {
        copy(context, link, ((ImportJobConfiguration) frameworkJob).output.outputDirectory, partition);
      } else {
        readLines(context, link, form, partition);
      }
    } catch (IOException e) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017, e);
    } finally {
      // Closes the last connection that server() opened, whether the task succeeded or failed.
      if (server != null) {
        server.close();
      }
    }
  }

  private FileServer server(FileServerLink link, int index) {
    // Reconnects only when the index changes. The partitioner adds one server's files before the
    // next server's, so each partition logs in to each of its servers once.
    if (index != serverIndex) {
      if (server != null) {
        server.close();
      }
      server = link.connect(index);
      serverIndex = index;
    }
    return server;
  }

  private void copy(ExtractorContext context, FileServerLink link, String outputDirectory, FileImportPartition partition)
      throws IOException {
    // A copy, so the file-system setting below stays out of the task's own configuration.
    Configuration conf = new Configuration(((PrefixContext) context.getContext()).getConfiguration());
    ObsUtils.setBusinessFileSystem(conf);
    boolean needTempDir = context.getBoolean("loader.job.output.data.temporary.directory", true);
    String target = outputDirectory + (needTempDir ? "/" + context.getString("task.attempt") : "");
    for (int i = 0; i < partition.size(); i++) {
      // Keeps the layout below the input path: input /in, file /in/a/b.txt, output /out and
      // attempt att give /out/att/a/b.txt.
      Path path = new Path(target + StringUtils.substringAfter(partition.getFileName(i), partition.getInputPath(i)));
      LOG.info("Copying {} to {}", partition.getFileName(i), path);
      rowsRead++;
      InputStream in = server(link, partition.getServer(i)).open(partition.getFileName(i));
      try {
        // With overwrite false, a file already at the target makes create fail rather than be
        // replaced.
        OutputStream out = path.getFileSystem(conf).create(path, false);
        try {
          IOUtils.copyLarge(in, out);
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }
      rowsWritten++;
    }
    // Touched only after every file has been copied; a false return from touchFile fails the task.
    if (needTempDir && !new HDFSClient(conf).touchFile(target + "/_SUCCESS_MARK_FILE_FOR_SQOOP")) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017, "Failed to touch the mark file in " + target);
    }
    // The loader gets one CSV record, the number of files copied, e.g. "3".
    context.getDataWriter().writeCsvRecord(String.valueOf(rowsWritten));
  }

  private void readLines(ExtractorContext context, FileServerLink link, ImportFileForm form,
      FileImportPartition partition) throws IOException {
    Configuration conf = ((PrefixContext) context.getContext()).getConfiguration();
    TransEngine transEngine = new TransEngine();
    transEngine.initialize(context.getString("org.apache.sqoop.job.trans"),
        ConfigurationUtils.getDirtyDataStoredPath(context), conf);
    DataWriter writer = context.getDataWriter();
    Object delimiter = transEngine.getParameter(TransParametersKey.OUTPUT_FIELD_DELIMITER);
    // Without OUTPUT_FIELD_DELIMITER the delimiter is ",", used both by the writer and for joining
    // fields when the structure is kept.
    String fieldDelimiter = delimiter == null ? "," : delimiter.toString();
    writer.setFieldDelimiter(fieldDelimiter);
    // A missing key gives false.
    boolean keepDirStructure = Boolean.valueOf(context.getString("loader.job.keep.directory.structure"));
    List<Object> out = new ArrayList<Object>();
    try {
      for (int i = 0; i < partition.size(); i++) {
        String fileName = partition.getFileName(i);
        LOG.info("Extracting {}", fileName);
        transEngine.setParameter(TransParametersKey.SOURCE_FILE_NAME, fileName);
        InputStream in = server(link, partition.getServer(i)).open(fileName);
        // Gzip is unwrapped before the bytes are decoded.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
            Boolean.TRUE.equals(form.isCompressive) ? new GZIPInputStream(in) : in,
            StringUtils.defaultIfEmpty(form.encodeType, "UTF-8")));
        try {
          boolean empty = true;
          String line;
          while ((line = reader.readLine()) != null) {
            empty = false;
            rowsRead++;
            // The list is reused for every line, so it is cleared first.
            out.clear();
            // A false return drops the line; the engine counts it for rowsSkipped.
            if (transEngine.transRecord(line, out)) {
              // Keeping the structure joins the fields: a and b with "," give [fileName,
              // inputPath, "a,b"].
              writer.writeArrayRecord(keepDirStructure
                  ? new Object[] {fileName, partition.getInputPath(i), StringUtils.join(out.toArray(), fieldDelimiter)}
                  : out.toArray());
              rowsWritten++;
            }
          }
          // An empty file still yields one record, which is not counted in rowsWritten.
          if (empty && keepDirStructure) {
            writer.writeArrayRecord(new Object[] {fileName, partition.getInputPath(i), CommonConstants.EMPTY_FILE_TAG});
          }
        } finally {
          reader.close();
        }
      }
    } finally {
      // In finally, so the skipped count is kept and the engine destroyed even when a file fails.
      rowsSkipped = transEngine.getRowsSkipped();
      transEngine.destroy();
    }
  }

  @Override
  public long getRowsRead() {
    return rowsRead;
  }

  @Override
  public long getRowsSkipped() {
    return rowsSkipped;
  }

  @Override
  public long getRowsWritten() {
    return rowsWritten;
  }
}
