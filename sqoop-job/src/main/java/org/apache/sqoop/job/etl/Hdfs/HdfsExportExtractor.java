/*
 * Runs once per partition. It copies the task configuration, sets up a TransEngine from the job's
 * transformation setting and dirty-data path, and then sends each file split of the partition in
 * turn to extractSplit. extractSplit opens the file on its own FileSystem, moves to the split
 * start or decompresses from the beginning, and reads lines until the position passes the split
 * end. The row counters add up across all splits. The finally block copies the skipped count from
 * the engine before destroying it.
 */
package org.apache.sqoop.job.etl.Hdfs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.util.LineReader;
import org.apache.sqoop.CommonConstants;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.core.connector.hdfs.model.HdfsFileSplitInfo;
import org.apache.sqoop.etl.io.DataWriter;
import org.apache.sqoop.framework.configuration.ConnectionConfiguration;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Extractor;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.transformation.TransEngine;
import org.apache.sqoop.utils.ObsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the lines (UTF-8) of the file ranges of its partition, passes each through the job's
 * steps (the file's name as SOURCE_FILE_NAME) and writes what the last step gives. A range that
 * starts inside a line leaves that line to the range before; a compressed file is read whole.
 * Skipped splits, empty files and empty folders give no line. With a file server as the target
 * (TARGET_CONNECTOR), each record is [file, input path, the values joined by the output delimiter],
 * and an empty file gives [file, input path, EMPTY_FILE_TAG], so that the loader writes file by file.
 */
public class HdfsExportExtractor extends Extractor<ConnectionConfiguration, HdfsExportPartition> {

  private static final Logger LOG = LoggerFactory.getLogger(HdfsExportExtractor.class);

  private long rowsRead = 0;

  private long rowsWritten = 0;

  private long rowsSkipped = 0;

  @Override
  public void extract(ExtractorContext context, ConnectionConfiguration connection, Object connectorJob,
      Object frameworkJob, HdfsExportPartition partition) {
    // A copy, so the change made by ObsUtils.setBusinessFileSystem stays in this task's
    // configuration and does not reach the context's.
    Configuration conf = new Configuration(((PrefixContext) context.getContext()).getConfiguration());
    ObsUtils.setBusinessFileSystem(conf);
    TransEngine transEngine = new TransEngine();
    transEngine.initialize(context.getString("loader.job.connector.context.org.apache.sqoop.job.trans"),
        ConfigurationUtils.getDirtyDataStoredPath(context), conf);
    DataWriter writer = context.getDataWriter();
    // A blank TARGET_CONNECTOR leaves rootPath null, which makes records plain value arrays.
    // Otherwise each record also carries the file name and the root path.
    String rootPath = StringUtils.isBlank(context.getString("loader.job.connector.context.TARGET_CONNECTOR"))
        ? null : partition.getRootPath();
    // When the engine has no output delimiter, a comma joins the values of file-server records
    // (see the call below).
    Object delimiter = transEngine.getParameter(TransParametersKey.OUTPUT_FIELD_DELIMITER);
    try {
      for (HdfsFileSplitInfo split : partition.getFileSplits()) {
        // The empty-file marker is written before the skip test that follows, because that test
        // drops every zero-length split.
        if (rootPath != null && !split.isSkipped() && !split.isEmptyDir() && split.getLength() == 0) {
          writer.writeArrayRecord(new Object[] {split.getFileName(), rootPath, CommonConstants.EMPTY_FILE_TAG});
        }
        if (split.isSkipped() || split.isEmptyDir() || split.getLength() == 0) {
          continue;
        }
        LOG.info("Extracting {} from {}, {} bytes", split.getFileName(), split.getStartPos(), split.getLength());
        transEngine.setParameter(TransParametersKey.SOURCE_FILE_NAME, split.getFileName());
        extractSplit(conf, split, transEngine, writer, rootPath, delimiter == null ? "," : delimiter.toString());
      }
    } catch (IOException e) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0017, e);
    } finally {
      // Runs even when extraction fails, so getRowsSkipped still reports the engine's count; it is
      // read before destroy.
      rowsSkipped = transEngine.getRowsSkipped();
      transEngine.destroy();
    }
  }

  private void extractSplit(Configuration conf, HdfsFileSplitInfo split, TransEngine transEngine, DataWriter writer,
      String rootPath, String delimiter) throws IOException {
    Path path = new Path(split.getFileName());
    FileSystem fs = path.getFileSystem(conf);
    // getCodec picks a codec from the file's extension. Null means plain text, which can be read
    // from any offset.
    CompressionCodec codec = new CompressionCodecFactory(conf).getCodec(path);
    FSDataInputStream file = fs.open(path);
    InputStream in = file;
    long pos = split.getStartPos();
    long end = split.getStartPos() + split.getLength();
    Text line = new Text();
    List<Object> out = new ArrayList<Object>();
    try {
      if (codec != null) {
        in = codec.createInputStream(file);
        // A compressed stream can't be seeked, so the whole file is read whatever the split's
        // start and length.
        end = Long.MAX_VALUE;
      } else {
        file.seek(pos);
      }
      LineReader reader = new LineReader(in, conf);
      // A split that doesn't start at offset 0 drops its first line, which may be partial, because
      // the split before it reads on to finish that line. For example, a split starting at 100
      // inside a line that runs from 90 to 120 skips bytes 100 to 120.
      if (codec == null && pos != 0) {
        pos += reader.readLine(line);
      }
      // Using <= lets this split read the line that starts exactly at end, which the next split
      // drops as its first line. For example, with start 0 and length 100, a line that begins at
      // byte 100 is read here.
      while (pos <= end) {
        int read = reader.readLine(line);
        // A result of 0 bytes means the end of the stream.
        if (read == 0) {
          break;
        }
        pos += read;
        rowsRead++;
        out.clear();
        // out is cleared first because it is reused for every line. transRecord fills it and
        // returns false for a record the steps drop, so only kept records are written and counted.
        if (transEngine.transRecord(line.toString(), out)) {
          writer.writeArrayRecord(rootPath == null ? out.toArray()
              : new Object[] {split.getFileName(), rootPath, StringUtils.join(out.toArray(), delimiter)});
          rowsWritten++;
        }
      }
    } finally {
      // For compressed input this closes the codec stream, which wraps file; for plain input in is
      // file itself.
      IOUtils.closeQuietly(in);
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
