/*
 * Prints the result of TimeUtil.getCurrentDate() from a JUnit test without asserting anything.
 */
package com.ibm.spss.textanalytics.utils;

import org.junit.Before;
import org.junit.Test;

public class TimeUtilTest {
	@Before
	public void setUp() throws Exception
	{
	}

	@Test
	public final void test_getCurrentDate()
	{
		System.out.println( TimeUtil.getCurrentDate() );
	}
}
