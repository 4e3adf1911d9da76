/*
 * Base record writer for Hive outputs that holds what subclasses need: the task context and its
 * configuration, a temporary output directory, a trimmed job ID, a part file name and per-column
 * type lists. Its own write and close do nothing, so output comes only from subclasses that
 * override them. Static helpers delegate field decoding to SqoopField, with the RCFile and Parquet
 * variants turning a null result into an empty string.
 */
package org.apache.sqoop.job.mr;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.apache.sqoop.step.SqoopField;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveOutputWriter extends RecordWriter<LoaderImmutableBytesWritable, LoaderImmutableBytesWritable> {
	
	public static final Logger LOG = LoggerFactory.getLogger(HiveOutputWriter.class);

	public static final String HADOOP_OUTDIR = "mapred.output.dir";
	
	/**
	 * Job ID with its leading prefix removed; subclasses use it as a directory level in output
	 * paths.
	 */
	protected String mapReduceJobID;

    protected TaskAttemptContext hiveOutputContext;
	protected Configuration conf;
	String outputTempPath;
	/**
	 * Appended last to each output path by subclasses; StringBuilder turns a null into the text
	 * "null", so set it before the first write.
	 */
	protected String partfileName;
	/**
	 * Read by position: entry i gives the type name used to decode column i.
	 */
	protected JSONArray fieldsDataTypeJson;//字段类型

    /**
     * Read by column position alongside fieldsDataTypeJson.
     */
    protected JSONArray hiveDataTypeParamJsonList;//字段类型额外参数列表

	HiveOutputWriter(String outputTempPath, TaskAttemptContext hiveOutputContext) {
		
		this.outputTempPath = outputTempPath;
		this.hiveOutputContext = hiveOutputContext;
		// conf is the context's own Configuration object, so keys a subclass sets on it are seen
		// by later reads of the context's configuration.
		conf = hiveOutputContext.getConfiguration();
		String mapReduceJobID=hiveOutputContext.getJobID().toString();
		// Everything up to and including the first underscore is dropped: "job_1234_0001" becomes
		// "1234_0001"; with no underscore, indexOf gives -1 and the whole string is kept.
		this.mapReduceJobID = mapReduceJobID.substring(mapReduceJobID.indexOf("_") + 1);
	}

	/**
	 * No-op; a subclass must override this for rows to be written.
	 */
	@Override
	public void write(LoaderImmutableBytesWritable lb, LoaderImmutableBytesWritable lbdata)
			throws IOException, InterruptedException {
		
	}

	@Override
	public void close(TaskAttemptContext taskattemptcontext)
			throws IOException, InterruptedException {
		
	}

	public String getOutputTempPath() {
		return outputTempPath;
	}

	/**
	 * Subclasses read this field on each write, so a change affects only paths built afterwards.
	 */
	public void setOutputTempPath(String outputTempPath) {
		this.outputTempPath = outputTempPath;
	}

	public TaskAttemptContext getHiveOutputContext() {
		return hiveOutputContext;
	}

	public void setHiveOutputContext(TaskAttemptContext hiveOutputContext) {
		this.hiveOutputContext = hiveOutputContext;
	}

	public String getPartfileName() {
		return partfileName;
	}

	public void setPartfileName(String partfileName) {
		this.partfileName = partfileName;
	}

	public Configuration getConf() {
		return conf;
	}

	/**
	 * Replacing the field does not change the context's configuration or options already built
	 * from it in a subclass constructor.
	 */
	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	/*****************************************************************************
	 * 一些方法供子类调用
	 *****************************************************************************/

	/**
	 * 解码phoenix中字段类型为hive ORC
	 */
	public static Object decodePhoenixFieldForHiveOrc(byte[] value,
			String fieldType,JSONObject dataTypeParamJson) {
		// Delegates unchanged, so a null result from SqoopField reaches the caller as null.
		return SqoopField.decodePhoenixFieldForHiveOrc(value, fieldType,dataTypeParamJson);
	}

	/**
	 * 解码phoenix中字段类型String为hive ORC
	 */
	public static Object decodeStringFieldForHiveOrc(byte[] value,
                                                     String fieldType,JSONObject dataTypeParamJson) {
		return SqoopField.decodeStringFieldForHiveOrc(value, fieldType,dataTypeParamJson);
	}

	/**
	 * 解码phoenix中字段类型为hive RCFile，值为null时返回空字符串
	 */
	public static Object decodePhoenixFieldForHiveRc(byte[] value,
                                                     String fieldType,JSONObject dataTypeParamJson) {
		// Uses the ORC decoding, so non-null values match decodePhoenixFieldForHiveOrc; only a
		// null result is replaced.
		Object obj = SqoopField.decodePhoenixFieldForHiveOrc(value, fieldType,dataTypeParamJson);
		if (obj == null) {
			return "";
		}
		return obj;
	}
	
	/**
	 * 解码phoenix中字段类型为hive ParquetFile，值为null时返回空字符串
	 */
	public static Object decodePhoenixFieldForHiveParquet(byte[] value,
                                                          String fieldType,JSONObject dataTypeParamJson) {
		// Same decoding and null rule as the RCFile helper, kept as a separate entry point for
		// Parquet writers.
		Object obj = SqoopField.decodePhoenixFieldForHiveOrc(value, fieldType,dataTypeParamJson);
		if (obj == null) {
			return "";
		}
		return obj;
	}

	/**
	 * 解码phoenix中字段类型为hive csv
	 */
	public static Object decodePhoenixFieldForHiveCsv(byte[] value,
                                                      String fieldType,JSONObject dataTypeParamJson) {
		// Unlike the RCFile and Parquet helpers, this passes the SqoopField result through without
		// replacing null.
		return SqoopField.decodePhoenixFieldForHiveCsv(value, fieldType,dataTypeParamJson);
	}
	
}
