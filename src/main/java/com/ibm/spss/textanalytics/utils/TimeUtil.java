package com.ibm.spss.textanalytics.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and duration helpers.
 */
public class TimeUtil {

	/**
	 * The current date and time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Milliseconds elapsed since start.
	 */
	public static long getElapsedDuration(Date start) {
		return System.currentTimeMillis() - start.getTime();
	}

	/**
	 * Time elapsed since start, as "h:mm:ss.SSS".
	 */
	public static String getElapsedTime(Date start) {
		return getElapsedTime(getElapsedDuration(start));
	}

	/**
	 * A duration in milliseconds as "h:mm:ss.SSS".
	 */
	public static String getElapsedTime(long ms) {
		return String.format("%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}
}
