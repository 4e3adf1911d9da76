/*
 * Background loop that reads the total link count through HandlerUtils.getLinksNumber every 60
 * seconds and caches it for LoaderServiceStatus to report over JMX.
 */
package org.apache.sqoop.monitor;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.sqoop.handler.HandlerUtils;

public class LoaderLinksNumRefresher extends AbstractLoaderMonitor {
	
	private static final Logger LOG = Logger.getLogger(LoaderLinksNumRefresher.class);
	public static final String THREAD_NAME = "LoaderLinksNumRefresher";
	/**
	 * Volatile so the JMX thread reading the count sees each refresh; it reads 0 until the first
	 * refresh finishes.
	 */
	private volatile long totalLoaderLinksNum = 0;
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
			this.refreshLoaderLinksNum();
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
	
	private void refreshLoaderLinksNum() {
		//查询Link数量
		this.totalLoaderLinksNum = HandlerUtils.getLinksNumber();
		LOG.info("TotalLoaderLinksNum is refreshed to be " + this.totalLoaderLinksNum);
	}

	@Override
	public void stopRunning() {
		this.running = false;
	}

	public long getTotalLoaderLinksNum() {
		return totalLoaderLinksNum;
	}

}
