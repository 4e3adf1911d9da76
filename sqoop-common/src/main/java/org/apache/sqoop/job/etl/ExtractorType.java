package org.apache.sqoop.job.etl;

/**
 * How the input is shared among map tasks: NUM gives the number of tasks; any other type gives the
 * amount of data per task (in MB).
 */
public class ExtractorType {

  public static final String NUM = "NUM";

  private final String type;

  private final long extractorValue;

  public ExtractorType(String type, long extractorValue) {
    this.type = type;
    this.extractorValue = extractorValue;
  }

  public String getType() {
    return type;
  }

  public long getExtractorValue() {
    return extractorValue;
  }
}
