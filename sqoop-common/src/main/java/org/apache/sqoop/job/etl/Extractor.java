package org.apache.sqoop.job.etl;

/**
 * Reads the records of one partition and hands them to the context's DataWriter.
 */
public abstract class Extractor<ConnectionConfiguration, P extends Partition> {

  public abstract void extract(ExtractorContext context, ConnectionConfiguration connectionConfiguration,
      Object connectorJobConfiguration, Object frameworkJobConfiguration, P partition);

  public abstract long getRowsRead();

  public abstract long getRowsSkipped();

  public abstract long getRowsWritten();
}
