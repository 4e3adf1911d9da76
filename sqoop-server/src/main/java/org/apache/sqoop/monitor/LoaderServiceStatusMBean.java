/*
 * Standard MBean interface exposing the job and link counts as JMX attributes.
 */
package org.apache.sqoop.monitor;

public interface LoaderServiceStatusMBean  {
	
	long getTotalLoaderJobsNum();
	void setTotalLoaderJobsNum(long num);
	long getTotalLoaderLinksNum();
	void setTotalLoaderLinksNum(long num);
}
