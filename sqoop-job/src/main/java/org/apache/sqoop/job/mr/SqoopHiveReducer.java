/*
 * Passes every value for each key straight to the output unchanged and in iteration order, so
 * records reach the Hive writer as the mappers emitted them.
 */
package org.apache.sqoop.job.mr;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.mapreduce.Reducer;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqoopHiveReducer extends
    Reducer<LoaderImmutableBytesWritable, LoaderImmutableBytesWritable, LoaderImmutableBytesWritable, LoaderImmutableBytesWritable> {

  private static final Logger LOG = LoggerFactory.getLogger(SqoopHiveReducer.class);

  @Override
  protected void setup(Context context) throws IOException, InterruptedException {
    LOG.info("Starting progress service with Hive Reducer *******");
  }

  @Override
  protected void reduce(LoaderImmutableBytesWritable lb,
      Iterable<LoaderImmutableBytesWritable> lbdatas, Context context)
      throws IOException, InterruptedException {
    Iterator<LoaderImmutableBytesWritable> iter = lbdatas.iterator();
    // An empty value set writes nothing and skips the debug log.
    if (!iter.hasNext()) {
      return;
    }

    while (iter.hasNext()) {
      LoaderImmutableBytesWritable lbdata = iter.next();
      context.write(lb, lbdata);
    }
    LOG.debug("ending progress service with Hive Reducer *******");
  }
}
