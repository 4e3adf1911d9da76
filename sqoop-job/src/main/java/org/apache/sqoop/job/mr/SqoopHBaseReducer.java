/*
 * Turns the values grouped under each rowkey into HBase KeyValue cells for one of several target
 * tables, and can also append each rowkey to a per-table file. setup reads the table names,
 * families and columns from the job configuration; each is split by ";" into per-table groups, so
 * table index i selects the i-th group of families and the i-th group of columns. reduce decodes
 * the first value of a key, takes its last column as that table index, and emits sorted,
 * deduplicated cells. It then hands the rowkey to RowkeyRecord, which opens files lazily; cleanup
 * closes them, so setup must run before reduce and cleanup.
 */
package org.apache.sqoop.job.mr;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqoopHBaseReducer
		extends
		Reducer<ImmutableBytesWritable, ImmutableBytesWritable, ImmutableBytesWritable, KeyValue> {
	private static final Logger LOG = LoggerFactory.getLogger(SqoopHBaseReducer.class);
	/**
	 * Table index to column qualifiers as bytes; position j lines up with position j of the same
	 * table's family list in multiFamiliesName.
	 */
	private Map<Integer, List<byte[]>> multiColumnsValue;
	private Map<Integer, List<byte[]>> multiFamiliesName;
	private List<String> tableNameList;
	private boolean recordRowkey = false;

	/**
	 * Created in setup; keeps the open per-table streams until cleanup closes them.
	 */
	private RowkeyRecord rowkeyRecord = null;

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		Configuration conf = context.getConfiguration();

		String tableNames = conf
				.get("loader.job.hbase.table.name");
		// checkArgument throws IllegalArgumentException on a blank value, so a missing key fails
		// the task in setup before any record is reduced.
		Preconditions
				.checkArgument(
						StringUtils.isNotBlank(tableNames),
						MapreduceExecutionError.MAPRED_EXEC_0031
								.getMessage(),
						new Object[] { "The tables' name are empty." });
		LOG.info("HBase tables name: {}", tableNames);
		// The position of a name in this list is the table index that reduce reads from each value
		// and uses to pick families and columns.
		tableNameList = parseTableNames(tableNames);

		String families = conf
				.get("loader.job.hbase.families.name.key");
		Preconditions
				.checkArgument(
						StringUtils.isNotBlank(families),
						MapreduceExecutionError.MAPRED_EXEC_0031
								.getMessage(),
						new Object[] { "The families' name are empty." });
		LOG.info("Families name: {}", families);
		// For example "f1,f1;f2" gives {0:[f1,f1], 1:[f2]}.
		multiFamiliesName = parserValue(families);

		String columns = conf
				.get("loader.job.hbase.columns.name.key");
		Preconditions
				.checkArgument(
						StringUtils.isNotBlank(columns),
						MapreduceExecutionError.MAPRED_EXEC_0031
								.getMessage(),
						new Object[] { "The colunms' name are empty." });
		LOG.info("Columns name: {}", columns);
		multiColumnsValue = parserValue(columns);

		// if record the rowkey.
		String recordRowkeyStr = conf
				.get("record.hbase.rowkey");
		Preconditions.checkArgument(StringUtils.isNotBlank(recordRowkeyStr),
				MapreduceExecutionError.MAPRED_EXEC_0031.getMessage(),
				new Object[] { "The record rowkey is empty." });
		LOG.info("Record rowkey:{}", recordRowkeyStr);
		// Boolean.valueOf is true only for "true" in any letter case; any other non-blank text
		// turns recording off.
		recordRowkey = Boolean.valueOf(recordRowkeyStr);

		String rowkeyOutputPath = conf
				.get("hbase.rowkey.output.path");
		// The path is required even when rowkey recording is off.
		Preconditions.checkArgument(StringUtils.isNotBlank(rowkeyOutputPath),
				MapreduceExecutionError.MAPRED_EXEC_0031.getMessage(),
				new Object[] { "The hbase rowkey output path is empty." });
		LOG.info("HBase rowkey output path:{}", rowkeyOutputPath);

		TaskAttemptID reduceTmpId = context.getTaskAttemptID();
		LOG.info("Reduce attempt id:{}", reduceTmpId);
		String mrJobId = context.getJobID().toString();
		LOG.info("Mapreduce job id:{}", mrJobId);

		this.rowkeyRecord = new RowkeyRecord(conf, mrJobId, rowkeyOutputPath,
				reduceTmpId);
	}

	@Override
	protected void reduce(ImmutableBytesWritable row,
			Iterable<ImmutableBytesWritable> columnValueBytes, Context context)
			throws IOException, InterruptedException {
		byte[] rowKey = row.get();

		Iterator<ImmutableBytesWritable> iter = columnValueBytes.iterator();
		if (!iter.hasNext()) {
			return;
		}

		// Only the first value of a rowkey becomes cells; later values are just counted at the end
		// of this method.
		ImmutableBytesWritable ibw = iter.next();
		ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
		builder.mergeFrom(ibw.get());
		List<ByteString> columnValues = builder.getColumnValueList();
		List<Boolean> columnNullMark = builder.getColumnNullMarkList();
		// The count includes the trailing table index, so only the first columnsSize - 1 entries
		// are data columns.
		int columnsSize = columnValues.size();
		// the last column value holds the index of the target table.
		int tableIndex = Bytes.toInt(columnValues.get(columnsSize - 1)
				.toByteArray());
		// tableIndex must name a configured ";" group, and both lists must hold at least
		// columnsSize - 1 entries, because index i of a column is used directly on them.
		List<byte[]> families = multiFamiliesName.get(Integer
				.valueOf(tableIndex));
		List<byte[]> columnsName = multiColumnsValue.get(Integer
				.valueOf(tableIndex));

		// remove duplicated KeyValue data.
		TreeSet<KeyValue> keyValueSet = new TreeSet(KeyValue.COMPARATOR);
		// KeyValue.COMPARATOR ignores the value, so two cells with the same row, family,
		// qualifier, timestamp and type are equal and TreeSet keeps only the first added.
		for (int i = 0; i < columnsSize - 1; i++) {
			// A true null mark skips the column, so no cell is written for it.
			if (!columnNullMark.get(i)) {
				byte[] family = families.get(i);
				byte[] columnName = columnsName.get(i);
				byte[] valueByteArray = columnValues.get(i).toByteArray();

				KeyValue kv = new KeyValue(rowKey, family, columnName,
						valueByteArray);

				keyValueSet.add(kv);
			}
		}

		// if all fields are null, insert the value of the table's first
		// column so that the row is still written.
		if (keyValueSet.size() <= 0) {
			// Falls back to column 0 although its null mark is set, writing whatever bytes are
			// stored there so the row still has one cell.
			byte[] family = families.get(0);
			byte[] columnName = columnsName.get(0);
			byte[] valueByteArray = columnValues.get(0).toByteArray();

			KeyValue kv = new KeyValue(rowKey, family, columnName,
					valueByteArray);
			keyValueSet.add(kv);
		}

		for (KeyValue kv : keyValueSet) {
			context.write(row, kv);
		}

		// The name at tableIndex chooses which per-table file receives the rowkey.
		if (recordRowkey) {
			this.rowkeyRecord.write(rowKey, this.tableNameList
					.get(tableIndex));
		}

		// any further values for the same rowkey are only counted and reported.
		if (!iter.hasNext()) {
			return;
		}

		// Counts the unused values; a key with three values logs 2.
		int i = 0;
		while (iter.hasNext()) {
			iter.next();
			i++;
		}
		LOG.warn(
				"The hbase record with rowkey {} have {} times reduplicated value.",
				new String(rowKey), Integer.valueOf(i));
	}

	/**
	 * StringUtils.split drops empty tokens, so "a;;b" gives indexes 0 and 1 only, shifting later
	 * groups relative to a string with no empty group.
	 */
	private Map<Integer, List<byte[]>> parserValue(String values) {
		Map<Integer, List<byte[]>> mapRet = new HashMap();
		String[] tableValues = StringUtils.split(values, ";");
		for (int i = 0; i < tableValues.length; i++) {
			String[] names = StringUtils.split(tableValues[i], ",");
			List<byte[]> tmpList = new ArrayList();
			for (int j = 0; j < names.length; j++) {
				tmpList.add(Bytes.toBytes(names[j]));
			}

			mapRet.put(Integer.valueOf(i), tmpList);
		}

		return mapRet;
	}

	/**
	 * Split the same way as parserValue, so list positions match the map keys when all three
	 * strings have the same number of non-empty groups.
	 */
	private List<String> parseTableNames(String tableNames) {
		List<String> tableNameList = new ArrayList();

		String[] names = StringUtils.split(tableNames, ";");
		for (String name : names) {
			tableNameList.add(name);
		}

		return tableNameList;
	}

	/**
	 * Inner class that writes the rowkeys of this reduce attempt, one file per table name, in the
	 * directory given by hbase.rowkey.output.path.
	 */
	public class RowkeyRecord {
		public static final String FILE_NAME_PREFIX = "rowkey";
		private Configuration conf;
		private String mrJobId;
		private String baseDir;
		private TaskAttemptID reduceTmpId;
		/**
		 * Keyed by table name; a stream is added on the first rowkey for that table and stays open
		 * until cleanup.
		 */
		private Map<String, DataOutputStream> writers = new HashMap();

		RowkeyRecord(Configuration conf, String mrJobId,
				String outputDir, TaskAttemptID reduceTmpId) {
			this.conf = conf;
			this.mrJobId = mrJobId;
			this.baseDir = outputDir;
			this.reduceTmpId = reduceTmpId;
		}

		Collection<DataOutputStream> getWriters() {
			return this.writers.values();
		}

		/**
		 * Each record is a 4-byte big-endian length followed by the key bytes: rowkey "ab" writes
		 * 00 00 00 02 61 62.
		 */
		void write(byte[] rowkey, String tableName) throws IOException {
			DataOutputStream writer = this.writers
					.get(tableName);
			if (writer == null) {
				LOG.info("Create writer for the table:{}", tableName);
				writer = createWriter(tableName);
				this.writers.put(tableName, writer);
			}

			// write rowkey record with the length of rowkey.
			writer.writeInt(rowkey.length);
			writer.write(rowkey);
		}

		private DataOutputStream createWriter(String tableName)
				throws IOException {
			String newTableName = tableName;
			// A namespace-qualified name such as "ns:t" becomes the directory "ns#t".
			if (tableName.contains(":")) {
				newTableName = tableName.replace(":", "#");
			}
			// Layout is baseDir/table/jobId/rowkey<field4>_<field5>; the attempt fields keep the
			// files of different reduce tasks apart.
			String finalFileName = this.baseDir + "/" + newTableName + "/"
					+ this.mrJobId + "/" + FILE_NAME_PREFIX
					+ getFileName(this.reduceTmpId);
			Path finalFilePath = new Path(finalFileName);
			FileSystem fs = finalFilePath.getFileSystem(this.conf);
			// FileSystem.create overwrites an existing file at this path by default.
			FSDataOutputStream fos = fs.create(finalFilePath);
			return new DataOutputStream(new BufferedOutputStream(fos));
		}

		/**
		 * Joins fields 4 and 5 of the split attempt id with "_".
		 */
		private String getFileName(TaskAttemptID reduceTmpId) {
			String[] fields = ConfigurationUtils
					.splitTaskAttemptID(reduceTmpId);
			int reduceIdIndex = 4;// the index of reduce id is 4.
			int reduceAttemptIdIndex = 5;// the index of reduce attempt id is 5.
			return fields[reduceIdIndex] + "_" + fields[reduceAttemptIdIndex];
		}
	}

	@Override
	protected void cleanup(Reducer.Context context) throws IOException,
			InterruptedException {
		LOG.info("Close the rowkey record writers.");
		// Holds only the streams write opened; with recording off it is empty and nothing is
		// closed.
		Collection<DataOutputStream> writers = this.rowkeyRecord.getWriters();
		for (DataOutputStream writer : writers) {
			// Closing flushes the buffered rowkeys; an IOException raised while doing so fails the
			// task.
			writer.close();
		}

		super.cleanup(context);
	}
}
