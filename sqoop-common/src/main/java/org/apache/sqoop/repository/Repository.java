/*
 * Reads links and jobs from JSON files below one folder and maps them onto MLink and MJob. Each
 * getter resolves NAME.json in the links or jobs folder, read parses it as UTF-8 JSON, and configs
 * turns each nested object of forms into a list of MConfig. A missing file gives null; a file that
 * can't be read or isn't a JSON object raises SqoopException CORE_0001. The count methods only
 * list a folder and parse nothing. The instance holds just the two folder paths, so calls need no
 * order.
 */
package org.apache.sqoop.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.CoreError;
import org.apache.sqoop.model.MConfig;
import org.apache.sqoop.model.MConfigList;
import org.apache.sqoop.model.MJob;
import org.apache.sqoop.model.MLink;
import org.apache.sqoop.model.MLinkConfig;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Links and jobs kept as JSON files in a folder: links/NAME.json and jobs/NAME.json.
 * <pre>
 * link: {"name": .., "connector": .., "linkConfig": {form: {field: value}}}
 * job:  {"name": .., "type": "IMPORT"|"EXPORT", "link": .., "connectorJobConfig": {form: {..}},
 *        "frameworkJobConfig": {form: {..}}, "transformation": [step, ..]}
 * </pre>
 */
public class Repository {

  private static final String SUFFIX = ".json";

  private final File linkDir;

  private final File jobDir;

  /**
   * The folders need not exist: read treats a missing file as absent and count treats a missing
   * folder as empty.
   */
  public Repository(File dir) {
    this.linkDir = new File(dir, "links");
    this.jobDir = new File(dir, "jobs");
  }

  public MLink getLink(String name) {
    JSONObject json = read(new File(linkDir, name + SUFFIX));
    if (json == null) {
      return null;
    }
    // A missing "linkConfig" yields an empty form list, because configs ignores anything that is
    // not a Map; a non-string "connector" throws ClassCastException here, outside read's catch.
    return new MLink(name, (String) json.get("connector"), new MLinkConfig(configs(json.get("linkConfig"))));
  }

  public MJob getJob(String name) {
    JSONObject json = read(new File(jobDir, name + SUFFIX));
    if (json == null) {
      return null;
    }
    // A missing "transformation" becomes the text []; otherwise the parsed array is written back
    // to JSON text, so [{"a":1}] stays [{"a":1}].
    Object steps = json.get("transformation");
    // valueOf needs exactly IMPORT or EXPORT: a missing "type" gives NullPointerException and any
    // other text IllegalArgumentException.
    return new MJob(name, MJob.Type.valueOf((String) json.get("type")), (String) json.get("link"),
        new MConfigList(configs(json.get("connectorJobConfig"))),
        new MConfigList(configs(json.get("frameworkJobConfig"))),
        JSONArray.toJSONString(steps == null ? new ArrayList<Object>() : (List<?>) steps));
  }

  public long getLinksNumber() {
    return count(linkDir);
  }

  public long getJobsNumber() {
    return count(jobDir);
  }

  /**
   * Counts entries whose names end in .json, subfolders included; listFiles returns null for a
   * missing folder, which gives 0.
   */
  private static long count(File dir) {
    File[] files = dir.listFiles();
    long count = 0;
    if (files != null) {
      for (File file : files) {
        if (file.getName().endsWith(SUFFIX)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Each key of the forms object names one MConfig, and each field value is kept as its toString
   * text, so 5 becomes "5" and true becomes "true", while a JSON null stays null; a form whose
   * value is not an object throws ClassCastException.
   */
  private static List<MConfig> configs(Object forms) {
    List<MConfig> configs = new ArrayList<MConfig>();
    if (forms instanceof Map) {
      for (Object form : ((Map<?, ?>) forms).entrySet()) {
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) form;
        Map<String, String> inputs = new LinkedHashMap<String, String>();
        for (Object input : ((Map<?, ?>) entry.getValue()).entrySet()) {
          Map.Entry<?, ?> field = (Map.Entry<?, ?>) input;
          inputs.put(field.getKey().toString(), field.getValue() == null ? null : field.getValue().toString());
        }
        configs.add(new MConfig(entry.getKey().toString(), inputs));
      }
    }
    return configs;
  }

  /**
   * Returns null only when the path is not a regular file; a top-level JSON array fails the cast
   * and is reported with the same CORE_0001 as a parse error.
   */
  private static JSONObject read(File file) {
    if (!file.isFile()) {
      return null;
    }
    try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      return (JSONObject) new JSONParser().parse(reader);
    } catch (IOException | ParseException | ClassCastException e) {
      throw new SqoopException(CoreError.CORE_0001, "can't read " + file, e);
    }
  }
}
