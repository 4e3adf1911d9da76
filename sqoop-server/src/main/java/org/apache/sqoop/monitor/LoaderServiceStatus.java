/*
 * JMX view of the loader counts. Its getters read the values cached by the two refreshers of the
 * MonitorService passed to init, and its setters only log, so the counts cannot be changed through
 * JMX.
 */
package org.apache.sqoop.monitor;

import org.apache.log4j.Logger;

public class LoaderServiceStatus implements LoaderServiceStatusMBean {

	private static final Logger LOG = Logger.getLogger(LoaderServiceStatus.class);
	/**
	 * Static because the MBean server builds this class through its no-argument constructor. init
	 * must run before any getter, since a getter called earlier dereferences null.
	 */
	private static MonitorService monitorService;

	private static boolean initialized = false;
	/**
	 * Only the first call takes effect; later calls keep the first MonitorService.
	 */
	public static void init(MonitorService monitor) {
		if(!initialized) {
			monitorService = monitor;
			initialized = true;
		}
	}
	
	public LoaderServiceStatus() {}
	
	@Override
	public long getTotalLoaderJobsNum() {
		long tempNum = monitorService.getLoaderJobsNumRefresher().getTotalLoaderJobsNum();
		LOG.info("total loader jobs num is " + tempNum);
		return tempNum;
	}

	@Override
	public void setTotalLoaderJobsNum(long num) {
		LOG.info("set total loader jobs num to be " + num);
	}

	@Override
	public long getTotalLoaderLinksNum() {
		long tempNum = monitorService.getLoaderLinksNumRefresher().getTotalLoaderLinksNum();
		LOG.info("total loader links num is " + tempNum);
		return tempNum;

	}

	@Override
	public void setTotalLoaderLinksNum(long num) {
		LOG.info("set total loader links num to be " + num);	
	}

}
