/*
 * JUnit 4 test class: setUp runs before each test method, and testTokenizer is its only test.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForQueryParser;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TAAnalyzerForQueryParserTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public final void testTokenizer() {
		Assert.fail("Not yet implemented");
	}
}
