/*
 * Writes rows into ORC files through Hive's ORC writer. The constructor copies the optional
 * compression codec and ORC format version from loader keys into Hive keys in conf. It then parses
 * the row type string into a TypeInfo and a standard Java ObjectInspector and builds writer
 * options around that inspector. write decodes each row's columns into Java objects, serializes
 * them with LoaderOrcSerde against the same inspector, and adds the result to a Writer opened on
 * the first row for its path. close must run, because rows reach the file only when the writer is
 * closed.
 */
package org.apache.sqoop.job.mr;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.hive.shims.ShimLoader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.HiveDataBuf;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.apache.sqoop.step.StepError;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveOrcOutputWriter extends HiveOutputWriter {
    public static final Logger LOG = LoggerFactory
            .getLogger(HiveOrcOutputWriter.class);

    private OrcFile.WriterOptions options;
    private String rowTypeString;
    private TypeInfo typeInfo;
    /**
     * Inspector built from the row type string; it is set on the writer options and used to
     * serialize every row, so all rows share one schema.
     */
    private ObjectInspector oip;
    /**
     * One serde instance is reused for every row this writer serializes.
     */
    private final LoaderOrcSerde loaderSerde = new LoaderOrcSerde();
    /**
     * This writer's own open files, keyed by full file path; other writers in the JVM have their
     * own.
     */
    private HashMap<String, Writer> fileWriterMap = new HashMap<String, Writer>();
    /**
     * Paths that already have a Writer in fileWriterMap; a name is added before its writer is
     * created.
     */
    private HashSet<String> fileNamesSet = new HashSet<String>();

    public HiveOrcOutputWriter(String outputTempPath,TaskAttemptContext hiveOutputContext) {
    	super(outputTempPath,hiveOutputContext);
    	// The codec and format version are written into conf first, and the writer options are
    	// built from the task context's configuration only afterwards.
    	this.setHiveFileCompressionCodec();
    	this.setHiveOrcFileVersion();
    	this.initWriterOptions();
    }

    private void setHiveOrcFileVersion() {

        String orcFileVersion = conf
                .get("loader.job.hive.orc.file.version");
        LOG.debug("codecName:[{}]", orcFileVersion);
        // StringUtils.equalsIgnoreCase(null, x) is true only when x is null, so an unset key or
        // NONE in any case leaves hive.exec.orc.write.format unchanged; any other value is copied
        // as is.
        if (!StringUtils.equalsIgnoreCase(null, orcFileVersion)
                && !StringUtils.equalsIgnoreCase("NONE", orcFileVersion)) {
            conf.set("hive.exec.orc.write.format", orcFileVersion);
        }
    }

    private void initWriterOptions() {
        this.rowTypeString = conf.get("loader.job.hive.orc.type.string");
        // An unset, empty or whitespace-only type string is rejected here. The value is a Hive type
        // string such as "struct<a:int,b:string>".
        if (StringUtils.isBlank(this.rowTypeString)) {
          throw new SqoopException(StepError.NOT_SET_HIVE_ORC_ROW_TYPE);
        }

        // Each later step must yield a value; a null TypeInfo, inspector or options is reported
        // with the same NOT_SET_HIVE_ORC_ROW_TYPE error as a missing type string.
        this.typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(this.rowTypeString);
        if (null == this.typeInfo) {
          throw new SqoopException(StepError.NOT_SET_HIVE_ORC_ROW_TYPE);
        }

        this.oip = TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(this.typeInfo);
        if (null == this.oip) {
          throw new SqoopException(StepError.NOT_SET_HIVE_ORC_ROW_TYPE);
        }

        // Writer options come from the configuration of hiveOutputContext, read through Hadoop
        // shims, and then receive the inspector that defines every file's schema.
        this.options = OrcFile.writerOptions(ShimLoader.getHadoopShims()
                                                   .getConfiguration(hiveOutputContext));
        if (null == this.options) {
          throw new SqoopException(StepError.NOT_SET_HIVE_ORC_ROW_TYPE);
        }

        this.options.inspector(this.oip);
    }

    private void setHiveFileCompressionCodec() {

        String codecName = conf.get(
                "loader.job.hive.file.compression.format");
        LOG.debug("codecName:[{}]", codecName);
        // A blank value or NONE in any case leaves hive.exec.orc.default.compress untouched; other
        // values, such as SNAPPY, are copied as is.
        if (StringUtils.isNotBlank(codecName)
                && !StringUtils.equalsIgnoreCase("NONE", codecName)) {
            conf.set("hive.exec.orc.default.compress", codecName);
        }
    }

    @Override
    public void write(LoaderImmutableBytesWritable lb, LoaderImmutableBytesWritable lbdata) throws IOException,
     		                                                                  InterruptedException {

    	LOG.debug("HiveOrcOutputWriter : start to write ******");
        List<ByteString> hiveColumnList = this.getHiveData(lbdata);
        // The row is decoded and serialized before the file is looked up, so a bad row throws
        // before any file is created for it.
        List<Object> struct = this.convertAndSetHiveData(hiveColumnList);
        LoaderOrcSerde.LoaderOrcSerdeRow row = createOrcRow(struct);

        // The path is built only from base-writer fields, never from the row, so all rows of this
        // writer share one ORC file.
        String fileName = this.generatePartitionPath();
        LOG.debug("fileName:{}", fileName);
        Writer writer = null;

        if (!this.fileNamesSet.contains(fileName)) {
            this.fileNamesSet.add(fileName);

            try {
                writer = OrcFile.createWriter(new Path(fileName), this.options);
            }
            catch (Exception e) {
                // Any failure to create the ORC writer is reported as MAPRED_EXEC_0018 and stops
                // the task.
                throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018);
            }

            this.fileWriterMap.put(fileName, writer);
            writer.addRow(row.getRow());
        }
        else {
            writer = this.fileWriterMap.get(fileName);
            writer.addRow(row.getRow());
        }
    }

    private String generatePartitionPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(outputTempPath)
          .append("/").append(mapReduceJobID).append("/").append(this.partfileName);

        return sb.toString();
    }

    private LoaderOrcSerde.LoaderOrcSerdeRow createOrcRow(List<Object> struct) {
        LoaderOrcSerde.LoaderOrcSerdeRow row = null;
        try {
            // Position i of the list becomes the i-th field of the row type: for
            // struct<a:int,b:string> the list must hold an integer, then a string. A
            // SerDeException becomes FAILED_TO_CREATE_HIVE_ORC_ROW.
            row = (LoaderOrcSerde.LoaderOrcSerdeRow)this.loaderSerde.serialize(struct, oip);
        } catch (SerDeException e) {
            throw new SqoopException(MapreduceExecutionError.FAILED_TO_CREATE_HIVE_ORC_ROW);
        }

        return row;
    }

    private List<Object> convertAndSetHiveData(List<ByteString> hiveColumnList)
                   throws IOException ,InterruptedException {
        int columnsSize = hiveColumnList.size();
        List<Object> struct = new ArrayList<Object>(columnsSize);
        for (int i=0;i<columnsSize;i++) {
          // Entry i of fieldsDataTypeJson and hiveDataTypeParamJsonList gives the type of column
          // i, so both need at least as many entries as there are columns.
          struct.add(super.decodePhoenixFieldForHiveOrc(hiveColumnList.get(i).toByteArray(),
          		fieldsDataTypeJson.get(i).toString(),(JSONObject)(hiveDataTypeParamJsonList.get(i))));
        }

        return struct;
    }

    private  List<ByteString> getHiveData(LoaderImmutableBytesWritable lbdata)
                          throws IOException ,InterruptedException {
        HiveDataBuf.HiveDataInfo.Builder databuilder
                           = HiveDataBuf.HiveDataInfo.newBuilder();
        // The value bytes are parsed as a HiveDataInfo message; the key argument of write is never
        // read by this writer.
        databuilder.mergeFrom(lbdata.get());
        return databuilder.getColumnValueList();
    }

    @Override
    public void close(TaskAttemptContext taskattemptcontext)
                  throws IOException ,InterruptedException {
        // Rows reach the ORC file only when its writer is closed. Every writer is closed; the first
        // failure is thrown after the loop.
        SqoopException closeError = null;
        Iterator<Map.Entry<String, Writer>> iter = this.fileWriterMap.entrySet().iterator();
        while (iter.hasNext()) {
            // The set is cleared here and the map after the loop, so no path stays remembered once
            // close returns.
            this.fileNamesSet.clear();
            Map.Entry<String, Writer> entry = iter.next();
            Writer  w = entry.getValue();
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
