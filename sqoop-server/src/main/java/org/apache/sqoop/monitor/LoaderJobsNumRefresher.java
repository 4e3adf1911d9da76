/*
 * Background loop that reads the total job count through HandlerUtils.getJobsNumber every 60
 * seconds and caches it for LoaderServiceStatus to report over JMX.
 */
package org.apache.sqoop.monitor;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.sqoop.handler.HandlerUtils;

public class LoaderJobsNumRefresher extends AbstractLoaderMonitor {
	
	private static final Logger LOG = Logger.getLogger(LoaderJobsNumRefresher.class);
	public static final String THREAD_NAME = "LoaderJobsNumRefresher";
	/**
	 * Volatile so the JMX thread reading the count sees each refresh; it reads 0 until the first
	 * refresh finishes.
	 */
	private volatile long totalLoaderJobsNum = 0;
	private long interval = 60L;
	/**
	 * Checked once per cycle, so after stopRunning the loop ends only when the current sleep of up
	 * to 60 seconds is over.
	 */
	private volatile boolean running = true;

	@Override
	public void run() {
		if(interval <= 0) {
			LOG.warn("Interval can not be less than 0.");
		}
		while(running) {
			this.refreshLoaderJobsNum();
			try {
				TimeUnit.SECONDS.sleep(interval);
			}catch(InterruptedException e) {
				LOG.warn("Thread: " + Thread.currentThread().getName() + " is Interrupted.");
				// an interrupt stops the refresher, as stopRunning does
				Thread.currentThread().interrupt();
				this.running = false;
			}
			
		}
	}
	
	private void refreshLoaderJobsNum() {
		this.totalLoaderJobsNum = HandlerUtils.getJobsNumber();
		LOG.info("TotalLoaderJobsNum is refreshed to be " + this.totalLoaderJobsNum);
	}

	@Override
	public void stopRunning() {
		this.running = false;
	}

	public long getTotalLoaderJobsNum() {
		return totalLoaderJobsNum;
	}

}
