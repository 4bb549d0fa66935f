/*
 * Runs the listed test classes together as one JUnit 4 suite; the class body stays empty because
 * Suite only reads the SuiteClasses list.
 */
package com.ibm.spss.textanalytics;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The first-commit test classes that need no outside data and pass.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
	// A test class runs in this suite only if it is named in this list.
	com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLuceneTest.class,
	com.ibm.spss.textanalytics.category.DescriptorExprTest.class,
	com.ibm.spss.textanalytics.category.DescriptorParserTest.class,
	com.ibm.spss.textanalytics.category.TLRuleMatcherTest.class,
	com.ibm.spss.textanalytics.grouping.mr.TermNormalizerTest.class,
	com.ibm.spss.textanalytics.grouping.mr.WordNormalizerHelperTest.class,
	com.ibm.spss.textanalytics.lucene.LuceneUtilsTest.class,
	com.ibm.spss.textanalytics.utils.TimeUtilTest.class,
})
public class FirstCommitTests {
}
