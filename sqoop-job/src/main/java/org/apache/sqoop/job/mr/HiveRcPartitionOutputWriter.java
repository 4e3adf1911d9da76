/*
 * Writes loader records into Hive RCFiles split by partition: the key of each record names its
 * partition directory and the value carries the column data. The constructor stores the column
 * count in the configuration and resolves the codec before any writer exists. For each record,
 * write decodes the columns, works out the partition path from the key and appends to the writer
 * for that path, opening it on first use. One writer per partition seen therefore stays open until
 * close, which closes them all and throws the first failure afterwards.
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
import org.apache.sqoop.etl.io.PDataBuf;
import org.apache.sqoop.framework.configuration.OutputCompression;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveRcPartitionOutputWriter extends HiveOutputWriter {

    public final static Logger LOG = LoggerFactory
            .getLogger(HiveRcPartitionOutputWriter.class);

    /**
     * This map, the name set and the codec belong to this writer; other writers in the same JVM
     * have their own. A writer stays registered here until close.
     */
    private HashMap<String, RCFile.Writer> fileWriterMap = new HashMap<>();
    // 记录已创建写入器的文件名
    private HashSet<String> fileNamesSet = new HashSet<>();

    private CompressionCodec codec = null;
    /**
     * Partition directory of the record being written; every write overwrites it, and it is read
     * only by generatePartitionPath right after.
     */
    private String partPath;

    public HiveRcPartitionOutputWriter(String hiveOutputDir, TaskAttemptContext context) {
        super(hiveOutputDir, context);
        //RC需要知道字段的数量
        JSONArray columnsJson = (JSONArray) JSONValue.parse(conf
                .get("loader.job.hive.fields.DataType.List"));
        // RCFile.Writer takes its column count from this key, so it must be in the configuration
        // before write opens the first file; the count is the length of the configured type list.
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
        // Two nulls compare equal here, so an absent setting and "NONE" in any case both mean no
        // compression.
        if (!StringUtils.equalsIgnoreCase(
                null,
                codecName)
                && !StringUtils.equalsIgnoreCase("NONE", codecName)) {
            try {
                // valueOf needs the exact constant name; the resolved class is instantiated
                // through its public no-argument constructor.
                codec = (CompressionCodec) Class
                        .forName(OutputCompression.valueOf(codecName)
                                .getValue(codecName)).newInstance();
            } catch (IllegalArgumentException e) {
                // Reached when no OutputCompression constant has that name.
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

        // Decoding comes first, so a bad record fails before any partition file is opened.
        List<ByteString> hiveColumnList = getHiveData(lbdata);
        BytesRefArrayWritable value = convertAndSetHiveData(hiveColumnList);

        // generatePartitionPath reads this field rather than taking a parameter, so it has to be
        // assigned before the path is built below.
        partPath = ConfigurationUtils.lowerHivePartitionPath(getPartPath(lb));

        Path outputPath = new Path(outputTempPath);
        FileSystem fs = outputPath.getFileSystem(conf);
        Path file = new Path(generatePartitionPath());
        String fileName = file.toString();
        RCFile.Writer filewriter = null;

        // Each distinct partition path gets its own writer, so a task that sees many partitions
        // keeps that many files open at once until close.
        if (!fileNamesSet.contains(fileName)) {
            fileNamesSet.add(fileName);
            try {

                filewriter = new RCFile.Writer(fs, conf, file, null, codec);
                fileWriterMap.put(fileName, filewriter);
                filewriter.append(value);
            } catch (Exception e) {
                // Failures while creating a partition file or appending its first row all map to
                // this single error code.
                throw new SqoopException(
                        MapreduceExecutionError.MAPRED_EXEC_0018);
            }
        } else { //不是第一次写
            filewriter = fileWriterMap.get(fileName);
            filewriter.append(value);
        }
    }

    /**
     * Parses the value's bytes as a HiveDataInfo protobuf; malformed bytes surface as an
     * IOException.
     */
    private List<ByteString> getHiveData(LoaderImmutableBytesWritable lbdata)
            throws IOException, InterruptedException {
        HiveDataBuf.HiveDataInfo.Builder databuilder = HiveDataBuf.HiveDataInfo.newBuilder();
        databuilder.mergeFrom(lbdata.get());
        return databuilder.getColumnValueList();
    }

    /**
     * Reads the key bytes as a PDataInfo protobuf and returns its partition field string;
     * malformed bytes surface as an IOException.
     */
    private String getPartPath(LoaderImmutableBytesWritable lb)
            throws IOException, InterruptedException {
        PDataBuf.PDataInfo.Builder pbuilder = PDataBuf.PDataInfo.newBuilder();
        pbuilder.mergeFrom(lb.get());
        return pbuilder.getPartitionFields();
    }

    private String generatePartitionPath() {
        StringBuilder sb = new StringBuilder();
        // No separator is inserted between partPath and partfileName, so the directory boundary
        // must come from partPath; "/tmp/out", "1234_0001", "dt=1/" and "part-m-00000" join to
        // "/tmp/out/1234_0001/dt=1/part-m-00000".
        sb.append(outputTempPath).append("/").append(mapReduceJobID).append("/")
                .append(partPath).append(partfileName);
        return sb.toString();
    }

    /**
     * 将hive data的每个字段进行convert组装
     */
    private BytesRefArrayWritable convertAndSetHiveData(
            List<ByteString> hiveColumnList) throws IOException {

        // Column i uses the i-th inherited data type and type parameter entries, so those lists
        // must be at least as long as the row.
        int columnsSize = hiveColumnList.size();
        BytesRefArrayWritable bytes = new BytesRefArrayWritable(columnsSize);

        Object object = null;
        byte[] record = null;
        // loop for each column
        for (int i = 0; i < columnsSize; i++) {
            object = decodePhoenixFieldForHiveRc(hiveColumnList.get(i)
                            .toByteArray(), fieldsDataTypeJson.get(i).toString(),
                    (JSONObject) hiveDataTypeParamJsonList.get(i));
            // Columns are stored as the UTF-8 bytes of the decoded value's text, whatever its
            // type.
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
            if (w != null) {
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
        // Cleared even after a failed close, so nothing stays registered and a repeated close does
        // no work.
        fileWriterMap.clear();
        if (closeError != null) {
            throw closeError;
        }
    }

}
