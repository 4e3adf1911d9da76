/*
 * Writes decoded rows into ORC files for a map-reduce task, keeping one open writer per partition
 * file path. The constructor first copies the compression and ORC version settings into the task
 * configuration, then builds shared writer options from the configured Hive row type. Each write
 * decodes the partition path and the column bytes from two protobuf buffers, converts each column
 * with the inherited per-column type lists, serializes the row and appends it to the writer for
 * its path. Rows stay in open writers until close, which closes every writer and empties both
 * collections.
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
import org.apache.sqoop.etl.io.PDataBuf;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.apache.sqoop.step.StepError;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveOrcPartitionOutputWriter extends HiveOutputWriter{

	public static final Logger LOG = LoggerFactory.getLogger(HiveOrcPartitionOutputWriter.class);
	/**
	 * This writer's own open files; other writers in the JVM have their own. Keys are full file
	 * paths from generatePartitionPath; every name added to fileNamesSet is expected to have a
	 * writer here.
	 */
	private HashMap<String, Writer> fileWriterMap= new HashMap<String, Writer>();
	/**
	 * Paths already given a writer; write checks this set, not the map, to decide whether to open
	 * a new file.
	 */
	private HashSet<String> fileNamesSet = new HashSet<String>();

	/**
	 * Built once in initWriterOptions and used for every file this writer opens, so all partition
	 * files share one schema, codec and format version.
	 */
	private OrcFile.WriterOptions options;
	private String rowTypeString;
	private TypeInfo typeInfo;
	/**
	 * Row inspector used both by the writer options and by serialize in createOrcRow, so the
	 * serialized rows and the files agree on layout.
	 */
	private ObjectInspector oip;
	private final LoaderOrcSerde loaderSerde = new LoaderOrcSerde();
	/**
	 * Set at the start of each write and read by generatePartitionPath, so it holds only the
	 * current row's partition.
	 */
	private String partPath;
	private String bytesHandle = "PHOENIX";

    public HiveOrcPartitionOutputWriter(String outputTempPath, TaskAttemptContext hiveOutputContext) {
    	super(outputTempPath, hiveOutputContext);
		// 设置压缩类型
		setHiveFileCompressionCodec();
		setHiveOrcFileVersion();
    	// 初始化WriterOptions
		initWriterOptions();
		// An unset key keeps the default before upper-casing; a configured "phoenix" is stored as
		// "PHOENIX".
		bytesHandle = conf.get("loader.job.hive.bytes.handle", bytesHandle).toUpperCase();
		LOG.debug("bytesHandle:[{}]", bytesHandle);
	}

	/**
	 * 设置hive orc fileversion
	 */
	private void setHiveOrcFileVersion() {
		String orcFileVersion = conf
				.get("loader.job.hive.orc.file.version");
		LOG.debug("codecName:[{}]", orcFileVersion);
		// equalsIgnoreCase(null, null) is true, so both an unset key and "none" in any letter case
		// leave hive.exec.orc.write.format as it was.
		if (StringUtils.equalsIgnoreCase(null, orcFileVersion)
				|| StringUtils.equalsIgnoreCase("NONE", orcFileVersion)) {
			// 不做任何设置
		} else {
			conf.set("hive.exec.orc.write.format", orcFileVersion);
		}
	}
	
	/**
	 * 设置orcFile对象的初始化的参数，及rowType以及创建OrcWriterOption
	 */
	private void initWriterOptions(){
		rowTypeString=conf.get("loader.job.hive.orc.type.string");
		// A missing schema, or one made only of whitespace, counts as unset.
		if(StringUtils.isBlank(rowTypeString)){//检查任务设置里有没有orc的schema
			throw new SqoopException(StepError.NOT_SET_HIVE_ORC_ROW_TYPE);
		}
		// The string is a Hive type such as struct<id:int,name:string>; each null check below maps
		// a failed step to the same missing-row-type error.
		typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(rowTypeString);//生成orc的元数据对象
		if(null==typeInfo){
			throw new SqoopException(StepError.NOT_SET_HIVE_ORC_ROW_TYPE);
		}
		oip = TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(typeInfo);//准备orc的读写辅助器
    	if(null==oip){
    		throw new SqoopException(StepError.NOT_SET_HIVE_ORC_ROW_TYPE);
		}
		options = OrcFile.writerOptions(ShimLoader.getHadoopShims().getConfiguration(hiveOutputContext));
		if(null==options){
    		throw new SqoopException(StepError.NOT_SET_HIVE_ORC_ROW_TYPE);
		}
		// Attaching the inspector here gives every writer later created from these options the row
		// schema.
		options.inspector(oip);
	}

	/**
	 *设置文件以什么方式压缩
	 */
	private void setHiveFileCompressionCodec() {
		String codecName = conf.get("loader.job.hive.file.compression.format");
		LOG.debug("codecName:[{}]", codecName);
		// Same rule as the version setting: an unset key or any casing of "none" leaves
		// hive.exec.orc.default.compress untouched.
		if (StringUtils.equalsIgnoreCase(null, codecName)
				|| StringUtils.equalsIgnoreCase("NONE", codecName)) {
			// 不做任何设置
		} else {
			// 设置压缩类型
			conf.set("hive.exec.orc.default.compress", codecName);
		}
	}

    
	@Override
	public void write(LoaderImmutableBytesWritable lb, LoaderImmutableBytesWritable lbdata)
			throws IOException, InterruptedException {

			LOG.debug("HiveOrcOutputWriter : start to write ******");
			// partPath must be stored before generatePartitionPath runs below, because that method
			// reads the field rather than a parameter.
			partPath = ConfigurationUtils.lowerHivePartitionPath(getPartPath(lb));
			List<ByteString> hiveColumnList = getHiveData(lbdata);
			List<Object> struct = convertAndSetHiveData(hiveColumnList);
			LoaderOrcSerde.LoaderOrcSerdeRow row = createOrcRow(struct);

			String fileName = generatePartitionPath();
			Writer writer = null;
			// The first row for a path opens its ORC file and records the path; later rows for the
			// same path reuse the writer from the map.
			if (!fileNamesSet.contains(fileName)) {
				fileNamesSet.add(fileName);
				try {
					writer = OrcFile.createWriter(new Path(fileName), options);
				} catch (Exception e) {
					throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018);
				}
				fileWriterMap.put(fileName, writer);
				writer.addRow(row.getRow());
			} else {
				writer = fileWriterMap.get(fileName);
				writer.addRow(row.getRow());
			}

	}

	/**
	 * 将每列的字节数据按字段类型解码为orc的行结构
	 */
	private List<Object> convertAndSetHiveData(
			List<ByteString> hiveColumnList) throws IOException, InterruptedException {
		// Columns are matched to types by position: column i uses entry i of fieldsDataTypeJson
		// and of hiveDataTypeParamJsonList, so both arrays need at least as many entries as the
		// row has columns.
		int columnsSize = hiveColumnList.size();	
		List<Object> struct = new ArrayList<Object>(columnsSize);
		for (int i=0; i<columnsSize; i++) {
			struct.add(decodePhoenixFieldForHiveOrc(
					hiveColumnList.get(i).toByteArray(), fieldsDataTypeJson.get(i)
							.toString(),	(JSONObject)hiveDataTypeParamJsonList.get(i)));
		}
		return struct;
	}

	/**
	 * 获取从lbdata数据
	 */
	private List<ByteString> getHiveData(LoaderImmutableBytesWritable lbdata) throws IOException,
			InterruptedException {
		HiveDataBuf.HiveDataInfo.Builder databuilder = HiveDataBuf.HiveDataInfo.newBuilder();
		// A fresh builder per call keeps columns from earlier rows out; a malformed buffer fails
		// inside mergeFrom.
		databuilder.mergeFrom(lbdata.get());
		return databuilder.getColumnValueList();
	}

	/**
	 * 获取分区字段路径
	 */
	private String getPartPath(LoaderImmutableBytesWritable lb) throws IOException, InterruptedException {
		PDataBuf.PDataInfo.Builder pbuilder = PDataBuf.PDataInfo.newBuilder();
		// Only the partitionFields value of the key buffer is used; it becomes the sub-directory
		// of the output path.
		pbuilder.mergeFrom(lb.get());
		return pbuilder.getPartitionFields();
	}

	/**
	 * 创建orc的序列化行
	 */
	private LoaderOrcSerde.LoaderOrcSerdeRow createOrcRow(List<Object> struct) {
		try{
			// A SerDeException becomes FAILED_TO_CREATE_HIVE_ORC_ROW, which stops the write before
			// any file is touched.
			return (LoaderOrcSerde.LoaderOrcSerdeRow) loaderSerde.serialize(struct, oip);
		}catch(SerDeException e){
			throw new SqoopException(MapreduceExecutionError.FAILED_TO_CREATE_HIVE_ORC_ROW);
		}
	}


	/**
	 * 获取文件名
	 */
	private String generatePartitionPath() {

		// No separator is added between partPath and partfileName; with outputTempPath "/tmp/out",
		// job ID "1234_0001", partPath "dt=1/" and partfileName "part-0", the result is
		// "/tmp/out/1234_0001/dt=1/part-0".
		StringBuilder sb = new StringBuilder().append(outputTempPath)
				.append("/").append(mapReduceJobID).append("/")
		.append(partPath).append(partfileName);

		return sb.toString();
	}

	/**
	 * 关闭多个ORC文件输出流
	 */
	@Override
	public void close(TaskAttemptContext taskattemptcontext) throws IOException,
	InterruptedException {

		// An ORC file is only complete once its writer is closed, so every open partition file is
		// closed here; the first failure is thrown after the loop.
		SqoopException closeError = null;
		Iterator<Map.Entry<String, Writer>> iter = fileWriterMap.entrySet().iterator();
		while (iter.hasNext()) {
			fileNamesSet.clear();
			Map.Entry<String, Writer> entry = iter.next();
			Writer w = entry.getValue();
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {
					if (closeError == null) {
						closeError = new SqoopException(MapreduceExecutionError.FAILED_TO_CLOSE_STREAM, e);
					}
				}
			}
		}
		// After this both the name set and the map are empty, so no closed writer stays reachable
		// from this object.
		fileWriterMap.clear();
		if (closeError != null) {
			throw closeError;
		}

	}
	

}
