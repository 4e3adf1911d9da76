package org.apache.sqoop.job.etl;

import org.apache.sqoop.common.ImmutableContext;

/**
 * What a partitioner is given: its settings and how many map tasks (or how much data per task)
 * the job asks for.
 */
public class PartitionerContext extends TransferableContext {

  private final ExtractorType extractorType;

  public PartitionerContext(ImmutableContext context, ExtractorType extractorType) {
    super(context);
    this.extractorType = extractorType;
  }

  public ExtractorType getExtractorType() {
    return extractorType;
  }
}
