package com.ibm.spss.textanalytics.utils;

/**
 * Stopwatch for timing messages.
 */
public class PerfTimer {
	private long startTime = System.currentTimeMillis();

	/**
	 * Starts timing from now.
	 */
	public void start() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Resets the elapsed time to zero, as start does.
	 */
	public void clear() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * The message followed by the seconds elapsed since start.
	 */
	public String secs(String message) {
		return message + " " + (System.currentTimeMillis() - startTime) / 1000.0 + " s";
	}

	/**
	 * The message followed by the milliseconds elapsed since start.
	 */
	public String milliSecs(String message) {
		return message + (System.currentTimeMillis() - startTime) + " ms";
	}
}
