/*
 * Counts, per activity name, how many start calls have no matching stop yet, in a map whose own
 * monitor guards every access. start raises the count and stop lowers it, removing the entry and
 * waking waiters at the last stop; check reports whether an entry remains, and waitFor blocks
 * until it goes or the delay ends.
 */
package org.velravel.store;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A utility class to manage the locks for conccurent activities
 *   
 */
public class MemoryActivityMonitor implements ActivityMonitor
{
	HashMap<String,Long> ongoingActivity;
	Logger logger = Logger.getLogger(MemoryActivityMonitor.class);
	public MemoryActivityMonitor()
	{
		ongoingActivity = new HashMap<String, Long>();
	}

	
	/**
	 * Declare that an activity is being started
	 * 
	 */
	public void start(String activity)
	{
		synchronized (ongoingActivity) {
			Long counts = ongoingActivity.get(activity);
			if( counts != null) {
				counts++;
				ongoingActivity.put(activity,counts);
			} else {
				ongoingActivity.put(activity, 1L);
			}
		}
	}

	/**
	 * Declare that an activity has terminated
	 */
	public void stop(String activity)
	{
		synchronized (ongoingActivity) {
			Long counts = ongoingActivity.get(activity);
			// A stop with no recorded start also takes the else branch: removing an absent key
			// changes nothing, but waiters are still woken.
			if( counts != null && counts > 1) {
				ongoingActivity.put(activity, counts-1);
			} else {
				ongoingActivity.remove(activity);
				ongoingActivity.notifyAll();
			}
		}
	}
	
	public boolean check( String activity )
	{
		synchronized (ongoingActivity) {
			return ongoingActivity.containsKey(activity);
		}
	}


	@Override
	public void waitFor(String activity, long delayms)
	{
		long end = System.currentTimeMillis() + delayms;
		synchronized (ongoingActivity) {
			long left;
			// The time left is recomputed on every pass, so a wakeup for another activity only
			// shortens the next wait; e.g. delayms 500, woken after 200, waits at most 300 more.
			while (ongoingActivity.containsKey(activity) && (left = end - System.currentTimeMillis()) > 0) {
				try {
					ongoingActivity.wait(left);
				} catch (InterruptedException e) {
					logger.warn(e);
					return;
				}
			}
		}
	}

}
