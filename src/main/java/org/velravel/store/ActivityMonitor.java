package org.velravel.store;

/**
 * Basic fiss activity monitor. System users can use this to register that
 * specific tasks started and finished
 * 
 **/
public interface ActivityMonitor {

	public abstract void start(String evt);

	public abstract void stop(String evt);

	public abstract boolean check(String evt);

	public abstract void waitFor(String evt, long wait);

}
