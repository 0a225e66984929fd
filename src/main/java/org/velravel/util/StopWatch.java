package org.velravel.util;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * The StopWatch class is a basic time program element profiling tool to gather time taken by segments of code
 * 
 * There is the rolling stopwatch - that's the latest one, and then there're gross values from the beginning for how the watch has been used.
 */
public class StopWatch {
	private long startTime = -1L;
	private long stopTime = -1L;
	private long startStep = -1L;
	long totalRuns = 0L;
	long totalItems = 0L;
	long totalTime = 0L;
	/**
	 * Per-name step statistics. step(name) always writes all four maps together, so they share one
	 * key set.
	 */
	HashMap<String, Long> totalStepTimes;
	HashMap<String, Long> maxStepTime;
	HashMap<String, Long> minStepTime;
	HashMap<String, Long> stepCount;
	private boolean running = false;

	public StopWatch() {
		totalStepTimes = new HashMap<String, Long>();
		maxStepTime = new HashMap<String, Long>();
		minStepTime = new HashMap<String, Long>();
		stepCount = new HashMap<String, Long>();
	}

	/**
	 * Resets this stop watch back to it's initial state
	 * 
	 * @return this StopWatch. Useful for chaining
	 */
	public StopWatch reset() {
		// Only the rolling watch is cleared. Run totals and step statistics survive reset.
		startTime = -1L;
		stopTime = -1L;
		startStep = -1L;
		running = false;
		return this;
	}

	/**
	 * Start (or restart) the timer
	 * 
	 * @return this StopWatch. Useful for chaining
	 */
	public StopWatch start() {
		this.startTime = System.currentTimeMillis();
		// The first step after start measures from the start time.
		this.startStep = this.startTime;
		this.running = true;
		return this;
	}

	/**
	 * Stop the timer and record one processed item
	 */
	public StopWatch stop() {
		return stop(1L);
	}

	/**
	 * Stop the timer and add the elapsed time to the totals
	 * 
	 * @param runItemCount
	 *            how many items were processed within that time
	 */
	public StopWatch stop(long runItemCount) {
		// stopTime must be set before running is cleared, because getElapsedTime then reads
		// stopTime. Every call adds to the totals, even without a prior start.
		this.stopTime = System.currentTimeMillis();
		this.running = false;
		this.totalItems += runItemCount;
		this.totalTime += getElapsedTime();
		this.totalRuns += 1L;
		return this;
	}

	/**
	 * @return the elapsed time on this StopWatch in milliseconds. Returns "0"
	 *         if the stopwatch has been reset, and never started
	 */
	public long getElapsedTime() {
		if (startTime == -1L)
			return 0;
		// While running, this is live time up to now, not up to the last stop.
		return running ? System.currentTimeMillis() - this.startTime : this.stopTime - this.startTime;
	}

	/**
	 * 
	 * @return the time between this and the last step() call, or the last
	 *         start() call. Returns "0" if the stopwatch has been reset, and
	 *         never start()ed
	 */
	public long step() {
		long time = 0;
		// Steps work after stop too, measuring from the previous step.
		if (startStep != -1L) {
			long curTime = System.currentTimeMillis();
			time = curTime - startStep;
			startStep = curTime;
		}
		return time;
	}

	/**
	 * Steps and records the step time under the given name
	 * 
	 * @return the time between this and the last step() call, or the last
	 *         start() call. Returns "0" if the stopwatch has been reset, and
	 *         never start()ed
	 */
	public long step(String name) {
		// Simply step and grab the time taken on this step
		long time = step();
		// Add all total-step times together
		Long prevTotalTime = totalStepTimes.get(name);
		if (prevTotalTime == null) {
			totalStepTimes.put(name, time);
		} else {
			totalStepTimes.put(name, prevTotalTime + time);
		}
		// Increment step counter
		Long prevCount = stepCount.get(name);
		if (prevCount == null) {
			prevCount = 0L;
		}
		stepCount.put(name, prevCount + 1L);
		// Keep track of max time
		Long prevMax = maxStepTime.get(name);
		// A step before any start records 0, which also becomes the minimum.
		if (prevMax == null || prevMax < time) {
			maxStepTime.put(name, time);
		}
		// Keep track of min time
		Long prevMin = minStepTime.get(name);
		if (prevMin == null || prevMin > time) {
			minStepTime.put(name, time);
		}
		// Return step result time
		return time;
	}

	/**
	 * Prints the current time step, and the time since the stopwatch's
	 * invocation, along with a String label
	 * 
	 * @param string
	 *            Any label you'd like to apply to the step - like what step you
	 *            just took
	 */
	public void printStep(String string) {
		// step() is evaluated before getElapsedTime() and moves the step marker.
		System.out.println(Misc.formatString("[%20s] %5d (%10d)", string, step(), getElapsedTime()));
	}

	public void logStats(Logger logger) {
		for (String stepName : this.stepCount.keySet()) {
			// The count is at least 1 for every key, so this never divides by zero. Integer
			// division truncates, so times 3 and 4 average 3.
			long stepAvg = this.totalStepTimes.get(stepName) / this.stepCount.get(stepName);
			logger.info(Misc.formatString("[%20s] min: %6d  avg: %6d  max: %6d", stepName, this.minStepTime.get(stepName),
					stepAvg, this.maxStepTime.get(stepName)));
		}

	}
}
