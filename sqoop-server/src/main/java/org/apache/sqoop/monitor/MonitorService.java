/*
 * Wires the loader monitoring together. init creates the JMX client and both refreshers and hands
 * this service to LoaderServiceStatus. start then launches the JMX server, registers the MBean and
 * runs each refresher on its own daemon thread. init must come before start, whose fields are null
 * until then.
 */
package org.apache.sqoop.monitor;

import org.apache.log4j.Logger;

public class MonitorService {
	private static final Logger LOG = Logger.getLogger(LoaderJMXService.class);
	private LoaderJMXService jmxService = null;
	private LoaderJobsNumRefresher loaderJobsNumRefresher = null;
	private LoaderLinksNumRefresher loaderLinksNumRefresher = null;
	
	/**
	 * Initialize JMX service and monitors
	 */
	public synchronized void init() {
		jmxService = new LoaderJMXService();
		loaderJobsNumRefresher = new LoaderJobsNumRefresher();
		loaderLinksNumRefresher = new LoaderLinksNumRefresher();
		
		//Set monitor in LoaderServiceStatusMBean
		LoaderServiceStatus.init(this);

		LOG.info("MonitorService initialized.");
	}
	
	/**
	 * Start JMX service and monitors
	 */
	public synchronized void start() {
		// The server must be up before addMonitorItem connects to it; if it failed to start,
		// registration is logged as failed but the refreshers still start.
		JMXServer.startJMXServer();
		jmxService.addMonitorItem();
		this.startDaemonThread(loaderJobsNumRefresher, LoaderJobsNumRefresher.THREAD_NAME);
		this.startDaemonThread(loaderLinksNumRefresher, LoaderLinksNumRefresher.THREAD_NAME);
	}
	
	public void startDaemonThread(Runnable runnable, String threadName) {
		Thread daemonThread = new Thread(runnable, threadName);
		// Daemon threads do not keep the JVM alive, so the refreshers end with the process even if
		// stopRunning is never called.
		daemonThread.setDaemon(true);
		daemonThread.start();
	}
	
	/**
	 * Synchronized with init so an MBean call on a JMX thread sees the refreshers that init
	 * assigned.
	 */
	public synchronized LoaderJobsNumRefresher getLoaderJobsNumRefresher() {
		return loaderJobsNumRefresher;
	}

	public synchronized LoaderLinksNumRefresher getLoaderLinksNumRefresher() {
		return loaderLinksNumRefresher;
	}


}
