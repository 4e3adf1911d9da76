package org.apache.sqoop.job.etl;

import org.apache.sqoop.common.ImmutableContext;

/**
 * The context of a part that moves records: an extractor or a loader.
 */
public class ActorContext extends TransferableContext {

  public ActorContext(ImmutableContext context) {
    super(context);
  }
}
