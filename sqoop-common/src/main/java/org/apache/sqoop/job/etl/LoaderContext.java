package org.apache.sqoop.job.etl;

import org.apache.sqoop.common.ImmutableContext;
import org.apache.sqoop.etl.io.DataReader;
import org.apache.sqoop.schema.Schema;

/**
 * What a loader is given: its settings, the reader of the records to load and their schema.
 */
public class LoaderContext extends ActorContext {

  private final DataReader reader;

  private final Schema schema;

  public LoaderContext(ImmutableContext context, DataReader reader, Schema schema) {
    super(context);
    this.reader = reader;
    this.schema = schema;
  }

  public DataReader getDataReader() {
    return reader;
  }

  public Schema getSchema() {
    return schema;
  }
}
