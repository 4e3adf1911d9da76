/*
 * Copies records from a DataReader into Hadoop SequenceFiles that hold Text keys and NullWritable
 * values, in one of two layouts chosen by a context flag. load calls initialize first, which fills
 * the output directory, task attempt id, optional codec and temporary-directory flag into fields
 * that every later helper reads. In the flat layout all records of the task go into one file named
 * from parts of the attempt id. In the directory layout the first element of each record names its
 * own target file, and a new writer is opened each time that name changes. After writing ends
 * without an exception, an empty mark file is touched under the attempt directory when a temporary
 * directory is in use.
 */
package org.apache.sqoop.job.etl.Hdfs;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.sqoop.CommonConstants;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.etl.io.DataReader;
import org.apache.sqoop.framework.configuration.ImportJobConfiguration;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.LoaderContext;
import org.apache.sqoop.job.mr.ConfigurationUtils;
import org.apache.sqoop.job.mr.HDFSClient;
import org.apache.sqoop.utils.ClassUtils;
import org.apache.sqoop.utils.CommonTools;
import org.apache.sqoop.utils.ObsUtils;
import org.apache.sqoop.utils.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsSequenceImportLoader extends Loader {

	private static final Logger LOG = LoggerFactory.getLogger(HdfsSequenceImportLoader.class);

    /**
     * The attempt id must split on underscores into exactly six parts; the indexes below pick
     * parts 1, 2, 4 and 5 for the file name, e.g. "attempt_123_0001_m_000003_0" gives
     * "123_0001_0000030".
     */
    private static final int MAP_TASK_ATTEMPT_ID_PARTS_LENGTH = 6;
    private static final int MAP_TASK_ATTEMPT_ID_PART_TWO_INDEX = 1;
    private static final int MAP_TASK_ATTEMPT_ID_PART_THREE_INDEX = 2;
    private static final int MAP_TASK_ATTEMPT_ID_PART_FIVE_INDEX = 4;
    private static final int MAP_TASK_ATTEMPT_ID_PART_SIX_INDEX = 5;
    private static final String FILE_PREFIX = "import_part_";

    private String mapTaskAttemptId;
    private String outputPath;
    /**
     * Stays null when no codec name is configured, which selects uncompressed output; otherwise
     * set once in initialize and shared by every writer.
     */
    CompressionCodec codec = null;
    private Configuration conf;
    private LoaderContext context;
    /**
     * When true, output goes under outputPath/attemptId/ and a mark file is created at the end;
     * when false, files are written straight into outputPath.
     */
    private boolean needTempDir = true;
    public static final String EXTENSION = ".seq";

    @Override
	public void load(LoaderContext context, Object connectionConfiguration, Object jobConfiguration) throws Exception {
        DataReader reader = context.getDataReader();

        ImportJobConfiguration frameworkJobConf = (ImportJobConfiguration) jobConfiguration;

        // Must run before any helper below, since they all read the fields it sets.
        initialize(context, frameworkJobConf);

        String keepDirStruct = context.getContext()
                .getString("loader.job.connector.context.loader.job.keep.directory.structure");
        // A missing value fails the task rather than defaulting to the flat layout.
        Preconditions.checkArgument(StringUtils.isNotBlank(keepDirStruct), MapreduceExecutionError.MAPRED_EXEC_0018, "The parameter keepDirStructure is empty.");
        LOG.info("Keep directory structure: {}", keepDirStruct);

        // Boolean.valueOf is true only for "true" in any case, so a value such as "yes" selects
        // the flat layout.
        if (Boolean.valueOf(keepDirStruct)) {
            writeWithDirStruct(reader);
        } else {
            writeWithoutDirStruct(reader);
        }

        // Reached only if the chosen write method did not throw, so the mark file signals a
        // complete write.
        createSuccessMarkFile();

        LOG.info("Load successfully.");
    }

    private void createSuccessMarkFile() {
        if (!needTempDir) {
            LOG.debug("Directly write to target path, no need the mark file");
            return;
        }

        // With outputPath "/out" this gives "/out/<attempt id>/_SUCCESS_MARK_FILE_FOR_SQOOP";
        // needTempDir is known to be true here, so the attempt directory is always included.
        String successMarkFile = generateTargetPath().append("_SUCCESS_MARK_FILE_FOR_SQOOP").toString();
        HDFSClient hdfsClient = new HDFSClient(conf);
        // A false result from touchFile is turned into an exception so the task fails instead of
        // leaving output without a mark.
        if (!hdfsClient.touchFile(successMarkFile)) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, "Failed to touch the mark file " + successMarkFile);
        }

        LOG.info("Create the mark file {} successfully.", successMarkFile);
    }

    private void writeWithoutDirStruct(DataReader reader) {
        // getFileNameId runs outside the try below, so a malformed attempt id throws its own
        // SqoopException rather than the wrapped one.
        StringBuilder targetPath = generateTargetPath();
        String fileName = targetPath.append(FILE_PREFIX)
                                    .append(getFileNameId(mapTaskAttemptId))
                                    .append(EXTENSION)
                                    .toString();

        SequenceFile.Writer filewriter = null;

        try {
            Path filePath = new Path(fileName);

            // A codec gives BLOCK compression; without one the file is written with
            // CompressionType.NONE.
            if (codec != null) {
                filewriter = SequenceFile
                        .createWriter(filePath.getFileSystem(conf), conf, filePath, Text.class, NullWritable.class,
                                SequenceFile.CompressionType.BLOCK, codec);
            } else {
                filewriter = SequenceFile
                        .createWriter(filePath.getFileSystem(conf), conf, filePath, Text.class, NullWritable.class,
                                SequenceFile.CompressionType.NONE);
            }

            // For HTML input each record is an array and only its element 2 is written; otherwise
            // each record is read as one CSV string.
            String isHtmlInput = context.getContext().getString("loader.job.connector.context.loader.job.html.input");
            LOG.info("If html input: {}", isHtmlInput);
            Text text = new Text();
            if (Boolean.valueOf(isHtmlInput)) {
                Object[] values;

                /*
                 * 如下处理为了容错执行
                 */
                if (ConfigurationUtils.isConfiguredFaultToleanceRace(context)) {
                    // Each failing record adds one to the count and the running total is handed to
                    // the reader; the loop goes on. A failure inside readArrayRecord itself is
                    // outside the inner try and ends the whole write.
                    long skippedRows = 0;
                    while (null != (values = reader.readArrayRecord())) {
                        try {
                            // A record that is too short or whose element 2 is not a String fails
                            // here and is counted as skipped.
                            String csv = (String) values[2];
                            text.set(csv);
                            filewriter.append(text, NullWritable.get());
                        } catch (Exception e) {// 处理脏数据的情况
                            skippedRows += 1;
                            reader.setSkippedRows(skippedRows);
                        }
                    }
                    if (skippedRows > 0) {
                        LOG.info("skipped rows:{}", skippedRows);
                    }
                } else {
                    // do nothing with fault tolerance
                    while (null != (values = reader.readArrayRecord())) {
                        // Without fault tolerance, the first failing record ends the loop and
                        // reaches the outer catch.
                        String csv = (String) values[2];
                        text.set(csv);
                        filewriter.append(text, NullWritable.get());
                    }
                }
            } else {
                /*
                 * 如下处理为了容错执行
                 */
                if (ConfigurationUtils.isConfiguredFaultToleanceRace(context)) {
                    String csv;
                    long skippedRows = 0;
                    while ((csv = reader.readCsvRecord()) != null) {
                        try {
                            text.set(csv);
                            filewriter.append(text, NullWritable.get());
                        } catch (Exception e) {
                            skippedRows += 1;
                            reader.setSkippedRows(skippedRows);
                        }
                    }
                    if (skippedRows > 0) {
                        LOG.info("skipped rows:{}", skippedRows);
                    }
                } else {
                    // do nothing with fault tolerance
                    String csv;
                    while ((csv = reader.readCsvRecord()) != null) {
                        text.set(csv);
                        filewriter.append(text, NullWritable.get());
                    }
                }
            }
        } catch (Exception e){
            // Catches everything, including failures from createWriter, and rethrows it as
            // MAPRED_EXEC_0018.
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, e);
        } finally {
            // Closing here flushes the file on both success and failure; closeQuietly ignores
            // errors from close and a null writer.
            IOUtils.closeQuietly(filewriter);
        }
    }

    /**
     * Each record is an array of target file name, input root path and line text. Records for one
     * file must arrive one after another, because the writer is only swapped when the name
     * changes; a name that comes back later gets a fresh writer on the same path.
     */
    private void writeWithDirStruct(DataReader reader) throws IOException, Exception {
        SequenceFile.Writer fileWriter = null;
        try {
            Text text = new Text();

            /*
             * 如下处理为了容错执行
             */
            Object[] values;
            if (ConfigurationUtils.isConfiguredFaultToleanceRace(context)) {
                // Starting empty makes the first record's name differ, so the first writer is
                // opened on the first record.
                String lastFileName = "";
                long skippedRows = 0;
                while ((values = reader.readArrayRecord()) != null) {
                    String curFileName = (String) values[0];
                    String inputFileName = (String) values[1];
                    String lineValue = (String) values[2];
                    try {
                        // In this branch a failure to open the new writer, for example a blank
                        // relative name from dropPrefixPath, is also counted as a skipped row.
                        if (!lastFileName.equals(curFileName)) {
                            lastFileName = curFileName;
                            IOUtils.closeQuietly(fileWriter);
                            fileWriter = getWriter(curFileName, inputFileName, codec);
                        }

                        if (null != fileWriter) {
                            // EMPTY_FILE_TAG stands for an input file with no lines; it is written
                            // as one empty Text record rather than as the tag text.
                            if (lineValue.equals(CommonConstants.EMPTY_FILE_TAG)) {
                                text.set("");
                            } else {
                                text.set(lineValue);
                            }
                            fileWriter.append(text, NullWritable.get());
                        }
                    } catch (Exception e) {
                        skippedRows += 1;
                        reader.setSkippedRows(skippedRows);
                    }
                }
                if (skippedRows > 0) {
                    LOG.info("skipped rows:{}", skippedRows);
                }
            } else {
                // do nothing with fault tolerance
                String lastFileName = "";
                // Same logic as above, but any failure stops the import.
                while ((values = reader.readArrayRecord()) != null) {
                    String curFileName = (String) values[0];
                    String inputFileName = (String) values[1];
                    String lineValue = (String) values[2];

                    if (!lastFileName.equals(curFileName)) {
                        lastFileName = curFileName;
                        IOUtils.closeQuietly(fileWriter);
                        fileWriter = getWriter(curFileName, inputFileName, codec);
                    }

                    if (null != fileWriter) {
                        if (lineValue.equals(CommonConstants.EMPTY_FILE_TAG)) {
                            text.set("");
                        } else {
                            text.set(lineValue);
                        }
                        fileWriter.append(text, NullWritable.get());
                    }
                }
            }
        } catch (IOException e) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, e);
        } finally {
            IOUtils.closeQuietly(fileWriter);
        }
    }

    private void initialize(LoaderContext context, ImportJobConfiguration frameworkJobConf) {
        this.context = context;

        // The context must be a PrefixContext; its Configuration is shared by the codec, the
        // writers and HDFSClient.
        conf = ((PrefixContext) context.getContext()).getConfiguration();
        // Applied before any Path.getFileSystem call, so every writer is created with the adjusted
        // configuration.
        ObsUtils.setBusinessFileSystem(conf);

        outputPath = frameworkJobConf.output.outputDirectory;
        Preconditions.checkArgument(StringUtils.isNotBlank(outputPath), MapreduceExecutionError.MAPRED_EXEC_0018, "The output path is empty.");
        LOG.info("Output path: {}", outputPath);

        mapTaskAttemptId = context.getString("task.attempt");
        Preconditions.checkArgument(StringUtils.isNotBlank(mapTaskAttemptId), MapreduceExecutionError.MAPRED_EXEC_0018, "The map task attempt id is empty.");
        LOG.info("The map task attempt id: {}", mapTaskAttemptId);

        // No codec name leaves codec null. A class that cannot be loaded raises MAPRED_EXEC_0009,
        // and one that cannot be instantiated or cast raises MAPRED_EXEC_0010.
        String codecname = context.getString("loader.job.mr.output.codec");
        if (codecname != null) {
            Class<?> clz = ClassUtils.loadClass(codecname);
            if (clz == null) {
                throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0009, codecname);
            }

            try {
                codec = (CompressionCodec) clz.newInstance();
                if (codec instanceof Configurable) {
                    ((Configurable) codec).setConf(conf);
                }
            } catch (Exception e) {
                throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0010, codecname, e);
            }
        }

        // Defaults to true when the key is absent.
        needTempDir = context.getContext()
                .getBoolean("loader.job.connector.context.loader.job.output.data.temporary.directory", true);
    }
    /**
     * Maps the source file to its path under the target directory and opens a SequenceFile writer
     * there.
     */
    private SequenceFile.Writer getWriter(String fileName, String inputFileName, CompressionCodec codec) throws IOException {
        String fullFileName = generateTargetFileName(fileName, inputFileName);
        return generateWriter(fullFileName);
    }

    /**
     * Returns a new builder on each call, so callers can append file names without affecting each
     * other; the result is "/out/" or "/out/<attempt id>/".
     */
    private StringBuilder generateTargetPath() {
        StringBuilder targetPath = new StringBuilder();
        targetPath.append(outputPath).append("/");

        if (needTempDir) {
            targetPath.append(mapTaskAttemptId).append("/");
        }

        return targetPath;
    }

    private String generateTargetFileName(String fileName, String inputFileName) {
        return generateTargetPath().append(dropPrefixPath(fileName, inputFileName)).toString();
    }

    /**
     * Joins parts 1 and 2 with an underscore, then joins part 4 to part 5 with nothing between
     * them.
     */
    private String getFileNameId(String mapTaskAttemptId) {
        String[] values = getAttemptIdParts(mapTaskAttemptId);
        return String.format("%s_%s_%s%s", values[MAP_TASK_ATTEMPT_ID_PART_TWO_INDEX], values[MAP_TASK_ATTEMPT_ID_PART_THREE_INDEX],
                values[MAP_TASK_ATTEMPT_ID_PART_FIVE_INDEX], values[MAP_TASK_ATTEMPT_ID_PART_SIX_INDEX]);
    }

    private String[] getAttemptIdParts(String mapTaskAttemptId) {
        // StringUtils.split merges adjacent separators and returns null for null input; both the
        // null case and a part count other than six are rejected.
        String[] values = StringUtils.split(mapTaskAttemptId, "_");

        if (values == null || values.length != MAP_TASK_ATTEMPT_ID_PARTS_LENGTH) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, "The map task attempt id " + mapTaskAttemptId + " is incorrect.");
        }

        return values;
    }

    /**
     * The extension is added to the full name, so a source "a.txt" becomes "a.txt.seq".
     */
    private SequenceFile.Writer generateWriter(String fileName) throws IOException {
        fileName = fileName + EXTENSION;
        SequenceFile.Writer filewriter = null;
        Path filePath = new Path(fileName);

        if (codec != null) {
            filewriter = SequenceFile
                    .createWriter(filePath.getFileSystem(conf), conf, filePath, Text.class, NullWritable.class,
                            SequenceFile.CompressionType.BLOCK, codec);
        } else {
            filewriter = SequenceFile
                    .createWriter(filePath.getFileSystem(conf), conf, filePath, Text.class, NullWritable.class,
                            SequenceFile.CompressionType.NONE);
        }

        LOG.info("Get the output writer for the file[{}] ", fileName);

        return filewriter;
    }

    /**
     * Both names are normalized first. When the file is the input path itself, only its last
     * component is kept, e.g. "/data/in/a.txt" gives "a.txt". Otherwise the text after the first
     * occurrence of the input root is used, e.g. root "/data/in" with "/data/in/sub/a.txt" gives
     * "/sub/a.txt". If the root does not occur in the name, substringAfter returns an empty result
     * and the blank check below throws.
     */
    private String dropPrefixPath(String fileName, String inputFileName) {
        fileName = CommonTools.normalizeFileName(fileName);
        inputFileName = CommonTools.normalizeFileName(inputFileName);

        String targetPath = "";
        if (inputFileName.equals(fileName)) {
            targetPath = new File(fileName).getName();
        } else {
            targetPath = StringUtils.substringAfter(fileName, inputFileName);
        }

        if (StringUtils.isBlank(targetPath)) {
            throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0018, "The file name "+ fileName + " is incorrect.");
        }

        return targetPath;
    }

}
