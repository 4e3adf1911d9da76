/*
 * Moves job settings between the submitting side and the map and reduce tasks through a Hadoop
 * Configuration. setConfig stores a configuration class name and its forms under a kind suffix,
 * and the four kind-specific getters read them back through getConfig, so both sides must use the
 * same kind constant. Dirty-data folders are built from DIRTY_DATA_HOME, the loader job id and the
 * context's "task.attempt" string split on '_'. A blank DIRTY_DATA_HOME disables both those
 * folders and the loader's fault tolerance.
 */
package org.apache.sqoop.job.mr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.apache.sqoop.job.PrefixContext;
import org.apache.sqoop.job.etl.ActorContext;
import org.apache.sqoop.job.etl.ExtractorContext;
import org.apache.sqoop.job.etl.LoaderContext;
import org.apache.sqoop.model.ConfigUtils;
import org.apache.sqoop.model.MConfig;
import org.apache.sqoop.model.MJob;
import org.apache.sqoop.schema.Schema;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Reads (and, for the submission engine, writes) the job's settings in the Hadoop configuration:
 * the job's type, id and name, and its four configuration objects, each stored as its class name
 * and its forms as JSON ({form: {field: value}}).
 */
public final class ConfigurationUtils {

  /**
   * Must hold the name of an MJob.Type constant, because getJobType uses Enum.valueOf and throws
   * for any other text or when unset.
   */
  public static final String JOB_TYPE = "loader.job.type";
  public static final String JOB_ID = "loader.job.id";
  public static final String JOB_NAME = "loader.job.name";
  /**
   * Blank or unset here means no dirty-data folder and no tolerance of bad rows.
   */
  public static final String DIRTY_DATA_HOME = "loader.job.dirty.data.home";
  public static final String MAX_FILE_NUM = "loader.job.max.file.num";

  /**
   * Kind suffixes appended to CONFIG_CLASS and CONFIG_FORMS, e.g.
   * "loader.job.config.class.connector.job".
   */
  public static final String CONNECTOR_CONNECTION = "connector.connection";
  public static final String FRAMEWORK_CONNECTION = "framework.connection";
  public static final String CONNECTOR_JOB = "connector.job";
  public static final String FRAMEWORK_JOB = "framework.job";

  private static final String CONFIG_CLASS = "loader.job.config.class.";
  private static final String CONFIG_FORMS = "loader.job.config.forms.";

  /**
   * "attempt_1400000000000_0001_m_000003_0" split on '_' gives attempt, timestamp, job number,
   * task type, task number and attempt number.
   */
  static final int TASK_ATTEMPT_PARTS = 6;

  /**
   * Adds a console appender at INFO only when the root logger has no appenders, so an existing
   * log4j setup is left alone.
   */
  public static void configureLogging() {
    if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
      BasicConfigurator.configure();
      Logger.getRootLogger().setLevel(Level.INFO);
    }
  }

  public static Schema getConnectorSchema(Configuration conf) {
    return new Schema(conf.get(JOB_NAME));
  }

  public static MJob.Type getJobType(Configuration conf) {
    return MJob.Type.valueOf(conf.get(JOB_TYPE));
  }

  /**
   * An unset JOB_ID reads as 0.
   */
  public static long getJobId(Configuration conf) {
    return conf.getLong(JOB_ID, 0L);
  }

  /**
   * Each form becomes one JSON entry keyed by its name, so two forms with the same name keep only
   * the later one.
   */
  public static void setConfig(Configuration conf, String kind, Class<?> klass, List<MConfig> forms) {
    JSONObject json = new JSONObject();
    for (MConfig form : forms) {
      json.put(form.getName(), new JSONObject(form.getInputs()));
    }
    conf.set(CONFIG_CLASS + kind, klass.getName());
    conf.set(CONFIG_FORMS + kind, json.toJSONString());
  }

  /**
   * Returns null when no class name was stored for the kind. A missing forms key parses as "{}",
   * giving an empty form list. Each value is turned into a string and nulls are kept, so
   * {"f":{"a":1}} becomes form "f" with input a = "1".
   */
  private static Object getConfig(Configuration conf, String kind) {
    String className = conf.get(CONFIG_CLASS + kind);
    if (className == null) {
      return null;
    }
    List<MConfig> forms = new ArrayList<MConfig>();
    Map<?, ?> json = (Map<?, ?>) JSONValue.parse(conf.get(CONFIG_FORMS + kind, "{}"));
    for (Map.Entry<?, ?> form : json.entrySet()) {
      Map<String, String> inputs = new LinkedHashMap<String, String>();
      for (Map.Entry<?, ?> input : ((Map<?, ?>) form.getValue()).entrySet()) {
        inputs.put((String) input.getKey(), input.getValue() == null ? null : input.getValue().toString());
      }
      forms.add(new MConfig((String) form.getKey(), inputs));
    }
    try {
      // The class is loaded through the configuration's class loader, and a missing class surfaces
      // as MAPRED_EXEC_0000 naming it.
      return ConfigUtils.fromConfigs(forms, conf.getClassByName(className));
    } catch (ClassNotFoundException e) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0000, className, e);
    }
  }

  public static Object getConfigConnectorConnection(Configuration conf) {
    return getConfig(conf, CONNECTOR_CONNECTION);
  }

  public static Object getConfigFrameworkConnection(Configuration conf) {
    return getConfig(conf, FRAMEWORK_CONNECTION);
  }

  public static Object getConfigConnectorJob(Configuration conf) {
    return getConfig(conf, CONNECTOR_JOB);
  }

  public static Object getConfigFrameworkJob(Configuration conf) {
    return getConfig(conf, FRAMEWORK_JOB);
  }

  /**
   * Lower-cases the partition names of a path such as "Year=2020/Month=1/" (values keep their
   * case), keeping the trailing '/'.
   */
  public static String lowerHivePartitionPath(String partitionPath) {
    // Null and "" come back unchanged.
    if (StringUtils.isEmpty(partitionPath)) {
      return partitionPath;
    }
    StringBuilder path = new StringBuilder();
    // Empty tokens from repeated or edge slashes are skipped below, so "a=1//b=2" becomes
    // "a=1/b=2" and a leading '/' is not kept.
    for (String part : StringUtils.splitPreserveAllTokens(partitionPath, '/')) {
      if (part.isEmpty()) {
        continue;
      }
      int equals = part.indexOf('=');
      // Only the text before the first '=' is lowered: "Year=A=B" gives "year=A=B", and a part
      // without '=' is copied as is.
      path.append(equals < 0 ? part : part.substring(0, equals).toLowerCase() + part.substring(equals)).append('/');
    }
    // A non-empty input not ending in '/' always has a last non-empty part, so the builder ends in
    // '/' and cutting one character is in range. "Year=2020" gives "year=2020".
    return partitionPath.endsWith("/") ? path.toString() : path.substring(0, path.length() - 1);
  }

  /** "attempt_1400000000000_0001_m_000003_0" as its six parts. */
  public static String[] splitTaskAttemptID(TaskAttemptID taskAttemptID) {
    return taskAttemptID.toString().split("_");
  }

  public static String[] getTaskAttempt(ActorContext context) {
    // StringUtils.split drops empty tokens and returns null for a null string, and
    // checkedTaskAttempt turns both cases into a failure.
    return StringUtils.split(context.getString("task.attempt"), "_");
  }

  /** The job's data folder: dirty-data home / loader job id / MapReduce job id without "job_". */
  public static String getDataStoredPath(ActorContext context) {
    Configuration conf = ((PrefixContext) context.getContext()).getConfiguration();
    String[] attempt = checkedTaskAttempt(context);
    // With DIRTY_DATA_HOME "/dirty", job id 7 and the attempt above, this gives
    // "/dirty/7/1400000000000_0001".
    return conf.get(DIRTY_DATA_HOME) + "/" + getJobId(conf) + "/" + attempt[1] + "_" + attempt[2];
  }

  /** The task's own name below the job's data folder, e.g. "m_000003_0". */
  public static String getDirtyDataDir(ActorContext context) {
    String[] attempt = checkedTaskAttempt(context);
    return attempt[3] + "_" + attempt[4] + "_" + attempt[5];
  }

  private static String[] checkedTaskAttempt(ActorContext context) {
    String[] attempt = getTaskAttempt(context);
    // Any count other than six, e.g. from a missing "task.attempt", throws
    // GET_TASK_ATTEMPT_ID_FAILURE with the raw string.
    if (attempt == null || attempt.length != TASK_ATTEMPT_PARTS) {
      throw new SqoopException(MapreduceExecutionError.GET_TASK_ATTEMPT_ID_FAILURE, context.getString("task.attempt"));
    }
    return attempt;
  }

  /** The folder of this task's dirty data, or null when the job keeps none. */
  public static String getDirtyDataStoredPath(ExtractorContext context) {
    Configuration conf = ((PrefixContext) context.getContext()).getConfiguration();
    if (StringUtils.isBlank(conf.get(DIRTY_DATA_HOME))) {
      return null;
    }
    // Continuing the example, this gives "/dirty/7/1400000000000_0001/m_000003_0".
    return getDataStoredPath(context) + "/" + getDirtyDataDir(context);
  }

  /** Bad rows are tolerated (counted as skipped) when the job keeps dirty data. */
  public static boolean isConfiguredFaultToleanceRace(LoaderContext context) {
    Configuration conf = ((PrefixContext) context.getContext()).getConfiguration();
    // Same test as getDirtyDataStoredPath, so tolerance is on exactly when a dirty-data folder
    // exists.
    return StringUtils.isNotBlank(conf.get(DIRTY_DATA_HOME));
  }

  public static void checkMaxFileNum(int fileNum, Configuration conf) {
    // Unset means Integer.MAX_VALUE, so there is no limit. With a limit of 100, a fileNum of 100
    // passes and 101 throws MAPRED_EXEC_0021.
    int maxFileNum = conf.getInt(MAX_FILE_NUM, Integer.MAX_VALUE);
    if (fileNum > maxFileNum) {
      throw new SqoopException(MapreduceExecutionError.MAPRED_EXEC_0021,
          "The number of input files " + fileNum + " is more than " + maxFileNum);
    }
  }

  private ConfigurationUtils() {
  }
}
