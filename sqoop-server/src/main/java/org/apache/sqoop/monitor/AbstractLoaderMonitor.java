/*
 * Runnable base for monitor loops that stopRunning ends.
 */
package org.apache.sqoop.monitor;

public abstract class AbstractLoaderMonitor implements Runnable{
	public abstract void stopRunning(); 
}
