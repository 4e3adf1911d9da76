/*
 * Sends each record to a reducer chosen by its key's hashCode alone, so equal keys reach the same
 * reducer; masking the sign bit keeps the result between 0 and numReduceTasks - 1.
 */
package org.apache.sqoop.job.mr;

import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;
import org.apache.sqoop.job.io.LoaderImmutableBytesWritable;

public class SqoopHiveHashPartitioner extends
		HashPartitioner<LoaderImmutableBytesWritable, LoaderImmutableBytesWritable> {

	@Override
	public int getPartition(LoaderImmutableBytesWritable lb,
			LoaderImmutableBytesWritable lbdata, int numReduceTasks) {

		return (lb.hashCode() & Integer.MAX_VALUE) % numReduceTasks;

	}
}
