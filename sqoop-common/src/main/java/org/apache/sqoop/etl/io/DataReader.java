package org.apache.sqoop.etl.io;

/**
 * What a loader reads its records from; each read gives null at the end.
 */
public abstract class DataReader {

  public abstract Object[] readArrayRecord() throws Exception;

  public abstract String readCsvRecord() throws Exception;

  /**
   * Tells the reader how many rows the loader has skipped so far.
   */
  public abstract void setSkippedRows(long skippedRows);
}
