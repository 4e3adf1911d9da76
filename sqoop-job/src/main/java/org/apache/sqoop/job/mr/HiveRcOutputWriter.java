/*
 * Writes loader records into a Hive RCFile under the task's temporary output directory, with one
 * RCFile.Writer kept per target path. The constructor stores the column count in the shared
 * configuration and resolves the compression codec, and each writer created later in write depends
 * on both. Each write decodes the protobuf column list from the value and turns every column into
 * UTF-8 text bytes. It then opens the writer for the path on first use and appends the row. close
 * must follow the last write: it closes every open writer, empties both lookup structures and only
 * then reports the first close failure.
 */
package org.apache.sqoop.job.mr;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.RCFile;
import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.hive.serde2.columnar.BytesRefWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.HiveDataBuf;
import org.apache.sqoop.framework.configuration.OutputCompression;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveRcOutputWriter extends HiveOutputWriter {

    public final static Logger LOG = LoggerFactory
            .getLogger(HiveRcOutputWriter.class);

    /**
     * This map, the name set and the codec belong to this writer; other writers in the same JVM
     * have their own. A writer stays registered here until close.
     */
    private HashMap<String, RCFile.Writer> fileWriterMap = new HashMap<String, RCFile.Writer>();
    // 记录已创建写入器的文件名
    private HashSet<String> fileNamesSet = new HashSet<String>();

    /**
     * Null means rows are written uncompressed; only setHiveFileCompressionCodec assigns it.
     */
    private CompressionCodec codec = null;

    public HiveRcOutputWriter(String hiveOutputDir, TaskAttemptContext context) {
        super(hiveOutputDir, context);
        //RC需要知道字段的数量
        JSONArray columnsJson = (JSONArray) JSONValue.parse(conf
                .get("loader.job.hive.fields.DataType.List"));
        // RCFile.Writer reads the column count from this key, so it has to be set here, before
        // write creates any writer; a type list with three entries yields a three-column file.
        conf.setInt(RCFile.COLUMN_NUMBER_CONF_STR, columnsJson.size());
        setHiveFileCompressionCodec();
    }

    /**
     * 获取压缩方式并设置编码
     */
    private void setHiveFileCompressionCodec() {
        String codecName = conf
                .get("loader.job.hive.file.compression.format");
        LOG.debug("codecName:[{}]", codecName);
        codec = null;
        // StringUtils.equalsIgnoreCase treats two nulls as equal, so a missing setting and "NONE"
        // in any letter case both leave codec null.
        if (!StringUtils.equalsIgnoreCase(
                null,
                codecName)
                && !StringUtils.equalsIgnoreCase("NONE", codecName)
                ) {
            try {
                // The enum lookup is exact, so the configured name must match an OutputCompression
                // constant as spelled; the class name it yields is loaded reflectively and needs a
                // public no-argument constructor.
                codec = (CompressionCodec) Class
                        .forName(OutputCompression.valueOf(codecName)
                                .getValue(codecName)).newInstance();
            } catch (IllegalArgumentException e) {
                // Reached when valueOf finds no constant with that name.
                throw new SqoopException(
                        MapreduceExecutionError.FAILED_TO_GET_ENUM_CONSTANT,
                        codecName);
            } catch (InstantiationException e) {
                throw new SqoopException(
                        MapreduceExecutionError.FAILED_TO_GET_COMPRESSION_CODEC,
                        codecName);
            } catch (IllegalAccessException e) {
                throw new SqoopException(
                        MapreduceExecutionError.FAILED_TO_GET_COMPRESSION_CODEC,
                        codecName);
            } catch (ClassNotFoundException e) {
                throw new SqoopException(
                        MapreduceExecutionError.FAILED_TO_GET_COMPRESSION_CODEC,
                        codecName);
            }
        }
    }

    @Override
    public void write(LoaderImmutableBytesWritable lb, LoaderImmutableBytesWritable lbdata)
            throws IOException, InterruptedException {

        // Both helpers run before any file work, so a malformed or unconvertible record fails
        // without opening a writer.
        List<ByteString> hiveColumnList = getHiveData(lbdata);
        BytesRefArrayWritable value = convertAndSetHiveData(hiveColumnList);

        // outputPath only serves to pick the file system; the file itself lives under the job ID
        // subdirectory built by generateFilePath.
        Path outputPath = new Path(outputTempPath);
        FileSystem fs = outputPath.getFileSystem(conf);
        Path file = new Path(generateFilePath());
        String fileName = file.toString();
        RCFile.Writer filewriter = null;

        // The name set decides between opening a new writer for this path and reusing the one
        // already in the map.
        if (!fileNamesSet.contains(fileName)) {
            fileNamesSet.add(fileName);
            try {
                filewriter = new RCFile.Writer(fs, conf, file, null, codec);
                fileWriterMap.put(fileName, filewriter);
                filewriter.append(value);
            } catch (Exception e) {
                // Any failure while creating the file or appending its first row is reported as
                // this one error code.
                throw new SqoopException(
                        MapreduceExecutionError.MAPRED_EXEC_0018);
            }
        } else { //不是第一次写
            filewriter = fileWriterMap.get(fileName);
            filewriter.append(value);
        }
    }

    /**
     * Parses the value's bytes as a HiveDataInfo protobuf; malformed bytes raise an IOException
     * from mergeFrom.
     */
    private List<ByteString> getHiveData(LoaderImmutableBytesWritable lbdata)
            throws IOException, InterruptedException {
        HiveDataBuf.HiveDataInfo.Builder databuilder = HiveDataBuf.HiveDataInfo.newBuilder();
        databuilder.mergeFrom(lbdata.get());
        return databuilder.getColumnValueList();
    }

    private String generateFilePath() {
        // For example outputTempPath "/tmp/out", job ID "1234_0001" and part file "part-m-00000"
        // give "/tmp/out/1234_0001/part-m-00000".
        return outputTempPath + "/" + mapReduceJobID + "/" + partfileName;
    }

    /**
     * 将hive data的每个字段进行convert取到Writable中
     */
    private BytesRefArrayWritable convertAndSetHiveData(
            List<ByteString> hiveColumnList) throws IOException {

        // Column i is decoded with the i-th entries of the inherited type list and type parameter
        // list, so both need at least as many entries as the row has columns.
        int columnsSize = hiveColumnList.size();
        BytesRefArrayWritable bytes = new BytesRefArrayWritable(columnsSize);

        Object object = null;
        byte[] record = null;
        // loop for each column
        for (int i = 0; i < columnsSize; i++) {
            object = decodePhoenixFieldForHiveRc(hiveColumnList.get(i)
                            .toByteArray(), fieldsDataTypeJson.get(i).toString(),
                (JSONObject) hiveDataTypeParamJsonList.get(i));
            // Every column is stored as the UTF-8 bytes of the decoded value's text form, so a
            // value printing as "42" becomes two bytes.
            record = object.toString().getBytes("UTF-8");
            BytesRefWritable cu = new BytesRefWritable(record, 0, record.length);
            bytes.set(i, cu);
        }
        return bytes;
    }

    /**
     * 将全部文件进行close，并关闭输出流
     */
    @Override
    public void close(TaskAttemptContext taskattemptcontext)
            throws IOException, InterruptedException {
        // Every writer is closed; the first close failure is thrown after the loop.
        SqoopException closeError = null;
        Iterator<Map.Entry<String, RCFile.Writer>> iter = fileWriterMap
                .entrySet().iterator();
        while (iter.hasNext()) {
            fileNamesSet.clear();
            Map.Entry<String, RCFile.Writer> entry = iter.next();
            RCFile.Writer w = entry.getValue();
            if (w != null){
                try{
                    w.close();
                } catch (IOException e) {
                    if (closeError == null) {
                        closeError = new SqoopException(
                                MapreduceExecutionError.FAILED_TO_CLOSE_STREAM, e);
                    }
                }
            }
        }
        // The map is emptied even when a close failed, so a second close call finds nothing left
        // to close.
        fileWriterMap.clear();
        if (closeError != null) {
            throw closeError;
        }
    }

}
