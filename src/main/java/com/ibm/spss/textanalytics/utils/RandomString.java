package com.ibm.spss.textanalytics.utils;

import java.util.Random;

/**
 * Generates random alphanumeric strings of a fixed length.
 */
public class RandomString {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private final Random random = new Random();
	private final int length;

	public RandomString(int length) {
		this.length = length;
	}

	/**
	 * A new random string.
	 */
	public String nextString() {
		char[] buf = new char[length];
		for (int i = 0; i < length; i++) {
			buf[i] = CHARS.charAt(random.nextInt(CHARS.length()));
		}
		return new String(buf);
	}
}
