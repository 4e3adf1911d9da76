package org.apache.sqoop.transformation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.SqoopField;
import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.step.StepError;
import org.apache.sqoop.step.TransParametersKey;
import org.apache.sqoop.steps.clickhousetrans.ClickHouseOutput;
import org.apache.sqoop.steps.concatfields.AddConstants;
import org.apache.sqoop.steps.concatfields.ConcatFields;
import org.apache.sqoop.steps.concatfields.ExtractFields;
import org.apache.sqoop.steps.csvtrans.CsvInput;
import org.apache.sqoop.steps.csvtrans.FileOutput;
import org.apache.sqoop.steps.csvtrans.FixedInput;
import org.apache.sqoop.steps.eltrans.ELOperation;
import org.apache.sqoop.steps.filterrows.FilterRows;
import org.apache.sqoop.steps.hbasetrans.HBaseInput;
import org.apache.sqoop.steps.hbasetrans.HBaseOutput;
import org.apache.sqoop.steps.hivetrans.HiveInput;
import org.apache.sqoop.steps.hivetrans.HiveOutput;
import org.apache.sqoop.steps.mod.ModuloInteger;
import org.apache.sqoop.steps.randomvalue.RandomValues;
import org.apache.sqoop.steps.rdbtrans.DbInput;
import org.apache.sqoop.steps.rdbtrans.DbOutput;
import org.apache.sqoop.steps.sparktrans.SparkInput;
import org.apache.sqoop.steps.sparktrans.SparkOutput;
import org.apache.sqoop.steps.stringtrans.StringCut;
import org.apache.sqoop.steps.stringtrans.StringOperations;
import org.apache.sqoop.steps.stringtrans.StringReverse;
import org.apache.sqoop.steps.stringtrans.StringTrim;
import org.apache.sqoop.steps.updatefields.UpdateFields;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a record through the chain of steps of a job's transformation.
 *
 * The transformation is a JSON array of step objects; each holds the keys its step reads and, under
 * "class", the step: a class name of STEP_CLASSES ("CsvInput") or a fully qualified class name.
 * initialize builds the steps in order and initializes them on one field map, so each step sees
 * the fields of the steps before it; the steps' settings (getStepInfo) become the engine's
 * parameters. A record then goes through the steps, the output of one being the input of the
 * next; a step that returns false rejects the row: it is counted as skipped and, when a dirty-data
 * path was given, written as a line to the dirty-data file under that path.
 */
public class TransEngine {

  private static final Logger LOG = LoggerFactory.getLogger(TransEngine.class);

  private static final String JSON_KEY_CLASS = "class";

  private static final String DEFAULT_DIRTY_FILE = "dirty_data";

  private static final Map<String, Class<?>> STEP_CLASSES = new HashMap<String, Class<?>>();

  static {
    Class<?>[] classes = {CsvInput.class, FixedInput.class, DbInput.class, HBaseInput.class, HiveInput.class,
        SparkInput.class, FileOutput.class, DbOutput.class, HBaseOutput.class, HiveOutput.class, SparkOutput.class,
        ClickHouseOutput.class, AddConstants.class, ConcatFields.class, ExtractFields.class, ELOperation.class,
        ModuloInteger.class, RandomValues.class, StringCut.class, StringOperations.class, StringReverse.class,
        StringTrim.class, UpdateFields.class, FilterRows.class};
    for (Class<?> klass : classes) {
      STEP_CLASSES.put(klass.getSimpleName(), klass);
    }
  }

  private final List<SqoopStep<Object, ?>> steps = new ArrayList<SqoopStep<Object, ?>>();
  private final Map<String, SqoopField> fieldMap = new LinkedHashMap<String, SqoopField>();
  private final Map<TransParametersKey, Object> parameters = new HashMap<TransParametersKey, Object>();
  private Configuration conf;
  private String dirtyPath;
  private String dirtyFile = DEFAULT_DIRTY_FILE;
  private OutputStream dirtyStream;
  private long rowsSkipped = 0;

  /**
   * @param transJson the JSON array of steps; blank means no step (a record passes unchanged)
   * @param dirtyPath the folder of the dirty-data file, on the file system of conf; null for none
   */
  @SuppressWarnings("unchecked")
  public void initialize(String transJson, String dirtyPath, Configuration conf) {
    this.conf = conf;
    this.dirtyPath = dirtyPath;
    parameters.put(TransParametersKey.SOURCE_ENCODE_TYPE, StandardCharsets.UTF_8);
    if (StringUtils.isBlank(transJson)) {
      LOG.info("No transformation steps.");
      return;
    }
    JSONArray stepsJson;
    try {
      stepsJson = (JSONArray) new JSONParser().parse(transJson);
    } catch (ParseException | ClassCastException e) {
      throw new SqoopException(StepError.INVALID_STEP_PARAMETER, "The transformation is not a JSON array of steps", e);
    }
    for (Object obj : stepsJson) {
      JSONObject stepJson = (JSONObject) obj;
      SqoopStep<Object, ?> step = createStep((String) stepJson.get(JSON_KEY_CLASS));
      step.initialize(conf, stepJson, fieldMap);
      steps.add(step);
      parameters.putAll(step.getStepInfo());
      LOG.info("Step {} initialized, fields: {}", step, fieldMap.keySet());
    }
  }

  @SuppressWarnings("unchecked")
  private static SqoopStep<Object, ?> createStep(String className) {
    String name = StringUtils.trim(className);
    try {
      Class<?> klass = STEP_CLASSES.get(name);
      if (klass == null) {
        klass = Class.forName(name);
      }
      return (SqoopStep<Object, ?>) klass.asSubclass(SqoopStep.class).newInstance();
    } catch (Exception e) {
      throw new SqoopException(StepError.INVALID_STEP_PARAMETER, "Unknown step class: " + className, e);
    }
  }

  public Object getParameter(TransParametersKey key) {
    return parameters.get(key);
  }

  /**
   * Sets a parameter that the steps read, such as SOURCE_FILE_NAME (the file the records come from)
   * or SOURCE_ENCODE_TYPE (its Charset, UTF-8 unless set).
   */
  public void setParameter(TransParametersKey key, Object value) {
    parameters.put(key, value);
  }

  /**
   * Runs one record (a line, a JDBC row as a List, an HBase or Hive record) through the steps and
   * adds what the last step gives to out. A rejected row leaves out as it was.
   *
   * @return false when a step rejected the row
   */
  @SuppressWarnings("unchecked")
  public boolean transRecord(Object record, List<Object> out) {
    if (steps.isEmpty()) {
      if (record instanceof List) {
        out.addAll((List<Object>) record);
      } else {
        out.add(record);
      }
      return true;
    }
    Object input = record;
    List<Object> output = null;
    for (SqoopStep<Object, ?> step : steps) {
      output = new ArrayList<Object>();
      if (!step.process(input, output, parameters)) {
        LOG.debug("Step {} rejected the row.", step);
        rowsSkipped++;
        writeDirty(record);
        return false;
      }
      input = output;
    }
    out.addAll(output);
    return true;
  }

  /**
   * For the records of the HBase and Hive export extractors.
   */
  public void transHBaseRecord(Object record, List<Object> out) {
    transRecord(record, out);
  }

  /**
   * Names the dirty-data file under the dirty path (such as the source table); the next rejected
   * row starts it.
   */
  public void updateDirtyFile(String fileName) {
    closeDirtyFile();
    if (StringUtils.isNotBlank(fileName)) {
      this.dirtyFile = fileName;
    }
  }

  public long getRowsSkipped() {
    return rowsSkipped;
  }

  public void destroy() {
    closeDirtyFile();
  }

  @SuppressWarnings("unchecked")
  private void writeDirty(Object record) {
    if (StringUtils.isBlank(dirtyPath)) {
      return;
    }
    String line = record instanceof List ? StringUtils.join((List<Object>) record, ",") : String.valueOf(record);
    Path path = new Path(dirtyPath, dirtyFile);
    try {
      if (dirtyStream == null) {
        dirtyStream = path.getFileSystem(conf).create(path, true);
      }
      dirtyStream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      LOG.error("Failed to write dirty data to " + path, e);
    }
  }

  private void closeDirtyFile() {
    if (dirtyStream != null) {
      try {
        dirtyStream.close();
      } catch (IOException e) {
        LOG.error("Failed to close the dirty data file", e);
      }
      dirtyStream = null;
    }
  }
}
