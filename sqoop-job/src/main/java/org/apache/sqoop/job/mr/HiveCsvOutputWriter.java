/*
 * Turns each incoming row, a protobuf list of column byte strings, into one delimited text line
 * and appends it to a UTF-8 file on the Hadoop file system. The constructor reads the field and
 * line delimiters from the job configuration. write decodes the row and builds the line with
 * convertAndSetHiveData. On the first row for a path it opens the file and records it in
 * fileWriterMap and fileNamesSet; later rows reuse that writer. close must run to flush and
 * release every file this writer opened.
 */
package org.apache.sqoop.job.mr;

import com.google.protobuf.ByteString;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.HiveDataBuf;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveCsvOutputWriter extends HiveOutputWriter {
    public static final Logger LOG = LoggerFactory
            .getLogger(HiveCsvOutputWriter.class);
    /**
     * This writer's own open files (one per task), so closing it leaves the files of other writers
     * in the same JVM open. A writer is found by its full file path.
     */
    private HashMap<String, BufferedWriter> fileWriterMap = new HashMap<String, BufferedWriter>();
    /**
     * Paths already opened by write, added before the file is created; membership decides whether
     * write opens a new file or looks up the writer in fileWriterMap.
     */
    private HashSet<String> fileNamesSet = new HashSet<String>();

    private String delimiter = ",";
    private String lineDelimiter = "\n";

    public HiveCsvOutputWriter(String outputTempPath,TaskAttemptContext hiveOutputContext) {
    	super(outputTempPath,hiveOutputContext);
    	// Both delimiters are Java-unescaped, so a configured backslash-t becomes one tab
    	// character; an unset key keeps the default comma or newline.
    	this.delimiter = StringEscapeUtils.unescapeJava(conf.get("loader.job.connector.context.org.apache.loader.trans.output.field_delimiter", this.delimiter));
    	this.lineDelimiter = StringEscapeUtils.unescapeJava(conf.get("loader.job.connector.context.org.apache.loader.trans.output.line_delimiter", this.lineDelimiter));
    	LOG.info("Delimiter:[{}],  line delimiter:[{}]", this.delimiter, this.lineDelimiter);
    }

    @Override
    public void write(LoaderImmutableBytesWritable lb, LoaderImmutableBytesWritable lbdata) throws IOException,
    		                                                                       InterruptedException {
    	HiveDataBuf.HiveDataInfo.Builder databuilder 
                       = HiveDataBuf.HiveDataInfo.newBuilder();
        databuilder.mergeFrom(lbdata.get());
        List<ByteString> hiveColumnList = databuilder.getColumnValueList();

        String content = this.convertAndSetHiveData(hiveColumnList);

        // The path is built only from fields of the base writer, not from the row, so every row of
        // this writer lands in outputTempPath/mapReduceJobID/partfileName.
        String fileName = this.generateFilePath();

        BufferedWriter filewriter = null;

        if (!this.fileNamesSet.contains(fileName)) {
            this.fileNamesSet.add(fileName);

            try {
                Path filepath = new Path(fileName);
                FileSystem fs = filepath.getFileSystem(conf);
                // Passing false refuses to overwrite, so an existing file makes create fail; that
                // and any other failure here is rethrown as MAPRED_EXEC_0018 with its cause.
                FSDataOutputStream stream = fs.create(filepath ,false);
                filewriter = new BufferedWriter(new OutputStreamWriter(stream ,"UTF-8"));
                this.fileWriterMap.put(fileName, filewriter);
                filewriter.write(content + this.lineDelimiter);
            }
            catch (Exception e) {
                throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, e);
            }
            finally {
                if (null != filewriter) {
                    // Only a file's first row is flushed at once; later rows wait in the
                    // BufferedWriter buffer until it fills or close runs.
                    filewriter.flush();
                }
            }
        }
        else {
            filewriter = this.fileWriterMap.get(fileName);
            filewriter.write(content + this.lineDelimiter);
        }
    }

    private String generateFilePath() {
    	return outputTempPath + "/" + mapReduceJobID + "/" + this.partfileName;
    }

	private String convertAndSetHiveData(List<ByteString> hiveColumnList)
                   throws IOException {
        // Joins decoded column strings with the field delimiter and no trailing one: columns 1, a
        // and x give "1,a,x", and an empty list gives an empty line. Entry i of fieldsDataTypeJson
        // and hiveDataTypeParamJsonList types column i, so both need at least as many entries as
        // there are columns.
        int columnsSize = hiveColumnList.size();
        StringBuilder sb_content = new StringBuilder();
        String tmpValue = "";
        for (int i=0;i<columnsSize;i++) {
          tmpValue = (String) decodePhoenixFieldForHiveCsv(hiveColumnList.get(i).toByteArray(),
          		fieldsDataTypeJson.get(i).toString(),(JSONObject)(hiveDataTypeParamJsonList.get(i)));
          sb_content.append(tmpValue);
          if (i < columnsSize -1 ) {
              sb_content.append(this.delimiter);
          }
        }

      return sb_content.toString();
    }

    @Override
    public void close(TaskAttemptContext taskattemptcontext)
                  throws IOException ,InterruptedException {
        // Every file is closed; the first failure while flushing buffered rows is thrown after the
        // loop, so the task fails instead of passing with a truncated file.
        SqoopException closeError = null;
        Iterator<Map.Entry<String, BufferedWriter>> iter = this.fileWriterMap.entrySet().iterator();
        while (iter.hasNext()) {
            // Clearing the set here and the map after the loop leaves no path remembered once
            // close returns.
            this.fileNamesSet.clear();
            Map.Entry<String, BufferedWriter> entry = iter.next();
            BufferedWriter  w = entry.getValue();
            if (w !=  null) {
                try {
                    w.close();
                } catch (IOException e) {
                    if (closeError == null) {
                        closeError = new SqoopException(MapreduceExecutionError.FAILED_TO_CLOSE_STREAM, e);
                    }
                }
            }
        }
        fileWriterMap.clear();
        if (closeError != null) {
            throw closeError;
        }
    }
}
