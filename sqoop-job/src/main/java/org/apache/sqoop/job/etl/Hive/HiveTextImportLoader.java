package org.apache.sqoop.job.etl.Hive;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.DataReader;
import org.apache.sqoop.etl.io.EmptyDir;
import org.apache.sqoop.framework.configuration.ImportJobConfiguration;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.LoaderContext;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.apache.sqoop.job.mr.HDFSClient;
import org.apache.sqoop.utils.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1. Create the file named like import_part_xxx under the directory
 * outputPath/attempt_xxx.
 * 2. Write all records from reader to this file.
 * 3. Create the mark file named _SUCCESS_MARK_FILE_FOR_SQOOP after finish
 * loading.
 */
public class HiveTextImportLoader extends Loader {

	private static final Logger LOG = LoggerFactory.getLogger(HiveTextImportLoader.class);
	//The map task attempt id is in the format of attempt_1393579767732_0615_m_000006_0.
	private static final int MAP_TASK_ATTEMPT_ID_PARTS_LENGTH = 6;
	//witch 1393579767732 is.
	private static final int MAP_TASK_ATTEMPT_ID_PART_TWO_INDEX = 1;
	//witch 0615 is.
	private static final int MAP_TASK_ATTEMPT_ID_PART_THREE_INDEX = 2;
	//witch 000006 is.
	private static final int MAP_TASK_ATTEMPT_ID_PART_FIVE_INDEX = 4;
	//witch 0 is.
	private static final int MAP_TASK_ATTEMPT_ID_PART_SIX_INDEX = 5;

	private static final String FILE_PREFIX = "import_part_";
	//1M
	private static final int BUFFER_SIZE = 1024 * 1024;

	/**
	 * Appended after every record, including the last, so the file always ends with a newline when
	 * it holds any record.
	 */
	private final char recordDelimiter = '\n';

	private String mapTaskAttemptId;
	private String outputPath;
	CompressionCodec codec = null;
	String fileExtension = "";

	private Configuration conf;
	private LoaderContext context;
	private Map<String, BufferedWriter> dataWriters = new HashMap<String, BufferedWriter>();

	private EmptyDir emptyDir;


	public HiveTextImportLoader(){}

	/**
	 * Order matters: initialize, write every record into one data file, then touch the mark file.
	 * The mark file is created only when writing returned without throwing.
	 */
	@Override
	public void load(LoaderContext context, Object connectorJobConf, Object jobConf) throws Exception{
		DataReader reader = context.getDataReader();
		ImportJobConfiguration frameworkJobConf = (ImportJobConfiguration) jobConf;
		//Init base info
		initialize(context, frameworkJobConf);
		writeWithoutDirStruct(reader);
		createSuccessMarkFile();
		LOG.info("Load successfully.");
	}

	private void createSuccessMarkFile(){
		// The mark file sits in the same attempt directory as the data file written by
		// writeWithoutDirStruct.
		String successMarkFile = outputPath + "/" + mapTaskAttemptId +
				"/" + "_SUCCESS_MARK_FILE_FOR_SQOOP";
		HDFSClient hdfsClient = new HDFSClient(conf);
		if (!hdfsClient.touchFile(successMarkFile)) {
			throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, "Failed to touch " +
					"the mark file " + successMarkFile);
		}
		LOG.info("Create the mark file {} successfully.", successMarkFile);
	}

	/**
	 * Writes one data file per task attempt at outputPath/attemptId/import_part_<id><extension>.
	 * Example: attempt_1393579767732_0615_m_000006_0 gives import_part_1393579767732_0615_0000060.
	 */
	private void writeWithoutDirStruct(DataReader reader){
		String fileName = outputPath + "/" + mapTaskAttemptId + "/" +
				FILE_PREFIX + getFileNameId(mapTaskAttemptId);

		fileName = fileName + fileExtension;
		BufferedWriter filewriter = null;
		try{
			Path filepath = new Path(fileName);
			FileSystem fs = filepath.getFileSystem(conf);
			// Overwrite is false, so an existing file at this path makes the write fail instead of
			// replacing it.
			FSDataOutputStream stream = fs.create(filepath, false);
			// With a codec the UTF-8 text goes through its compressor. Without one it goes
			// straight to the HDFS stream.
			if (codec != null) {
				filewriter = new BufferedWriter(new OutputStreamWriter(
						codec.createOutputStream(stream, codec.createCompressor()), "UTF-8"));
			} else {
				filewriter = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
			}
			String csv;
			// In fault-tolerance mode, a record whose write throws is counted and skipped instead
			// of failing the load. setSkippedRows always receives the running total, not an
			// increment.
			if(ConfigurationUtils.isConfiguredFaultToleanceRace(context)) {
				long skippedRows = 0;
				while ((csv = reader.readCsvRecord()) != null) {
					try{
						filewriter.write(csv + recordDelimiter);
					}catch (Exception e){
						++skippedRows;
						reader.setSkippedRows(skippedRows);
					}
				}
				if(skippedRows > 0){
					LOG.info("skipped rows:{}",skippedRows);
				}
			}else {
				while ((csv = reader.readCsvRecord()) != null) {
					filewriter.write(csv + recordDelimiter);
				}
			}

		}catch(Exception e){
			throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018,e);
		}finally{
			IOUtils.closeQuietly(filewriter);
		}
	}

	/**
	 * Both the output directory and the task.attempt value must be non-blank, or MAPRED_EXEC_0018
	 * is thrown before any path is built from them. The data file, the mark file and emptyDir use
	 * the job configuration from the context.
	 */
	private void initialize(LoaderContext context, ImportJobConfiguration frameworkJobConf){
		this.context = context;
		conf = ((PrefixContext) context.getContext()).getConfiguration();
		outputPath = frameworkJobConf.output.outputDirectory;
		Preconditions.checkArgument(StringUtils.isNotBlank(outputPath),MapreduceExecutionError.MAPRED_EXEC_0018,
				"The output path is empty.");
		LOG.info("Output path: {}", outputPath);
		mapTaskAttemptId = context.getString("task.attempt");
		Preconditions.checkArgument(StringUtils.isNotBlank(mapTaskAttemptId),MapreduceExecutionError.MAPRED_EXEC_0018,
				"The map task attempt id is empty.");
		LOG.info("The map task attempt id: {}", mapTaskAttemptId);
		Configuration configuration = ((PrefixContext) context.getContext()).getConfiguration();
		emptyDir = new HiveEmptyDir(configuration, outputPath, mapTaskAttemptId);
	}

	/**
	 * Generate the file name id with the part 2, 3, 5, 6 of the map task
	 * attempt id.
	 * @param mapTaskAttemptId The specified map task attempt id whose format is
	 *                         like attempt_1393579767732_0615_m_000006_0.
	 * @return The file name id like 1393579767732_0615_0000060.
	 */
	private String getFileNameId(String mapTaskAttemptId){
		String[] values = getAttemptIdParts(mapTaskAttemptId);
		return String.format("%s_%s_%s%s", values[MAP_TASK_ATTEMPT_ID_PART_TWO_INDEX],
				values[MAP_TASK_ATTEMPT_ID_PART_THREE_INDEX],values[MAP_TASK_ATTEMPT_ID_PART_FIVE_INDEX],
				values[MAP_TASK_ATTEMPT_ID_PART_SIX_INDEX]);
	}

	/**
	 * Split the map task attempt id by "_" and check that it has six parts.
	 */
	private String[] getAttemptIdParts(String mapTaskAttemptId){
		// StringUtils.split returns null for null input and treats adjacent underscores as one.
		// Any id that does not split into exactly six parts is rejected.
		String[] values = StringUtils.split(mapTaskAttemptId, "_");
		if(values == null || values.length != MAP_TASK_ATTEMPT_ID_PARTS_LENGTH){
			throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, "The map task attempt id " + mapTaskAttemptId +
					" is incorrect.");
		}
		return values;
	}
}
