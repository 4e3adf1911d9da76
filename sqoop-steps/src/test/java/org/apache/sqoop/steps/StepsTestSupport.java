package org.apache.sqoop.steps;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.transformation.TransEngine;

/**
 * Builds engines from step JSON written with single quotes, and runs records through them.
 */
public abstract class StepsTestSupport {

  /** A CsvInput of two fields: s (VARCHAR) and n (INTEGER). */
  protected static final String CSV_IN = "{'class':'CsvInput','name':'in','validate_field':'YES','fields':["
      + "{'field_name':'s','position':1,'type':'VARCHAR'},{'field_name':'n','position':2,'type':'INTEGER'}]}";

  protected static TransEngine engine(String json) {
    return engine(json, null, new Configuration(false));
  }

  protected static TransEngine engine(String json, String dirtyPath, Configuration conf) {
    TransEngine engine = new TransEngine();
    engine.initialize(json.replace('\'', '"'), dirtyPath, conf);
    return engine;
  }

  /** The output of one record, or null when a step rejected it. */
  protected static List<Object> run(TransEngine engine, Object record) {
    List<Object> out = new ArrayList<Object>();
    return engine.transRecord(record, out) ? out : null;
  }
}
