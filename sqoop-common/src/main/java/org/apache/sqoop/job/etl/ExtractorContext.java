package org.apache.sqoop.job.etl;

import org.apache.sqoop.common.ImmutableContext;
import org.apache.sqoop.etl.io.DataWriter;
import org.apache.sqoop.schema.Schema;

/**
 * What an extractor is given: its settings, the writer of its records and their schema.
 */
public class ExtractorContext extends ActorContext {

  private final DataWriter writer;

  private final Schema schema;

  public ExtractorContext(ImmutableContext context, DataWriter writer, Schema schema) {
    super(context);
    this.writer = writer;
    this.schema = schema;
  }

  public DataWriter getDataWriter() {
    return writer;
  }

  public Schema getSchema() {
    return schema;
  }
}
