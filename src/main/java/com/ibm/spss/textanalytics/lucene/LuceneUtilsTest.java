/*
 * Prints each sample Boolean expression beside the query that LuceneUtils.convertToBoolQuery
 * builds for the "Term" field, for checking by eye. Nothing is asserted. A StorageException ends
 * the loop early and is only printed.
 */
package com.ibm.spss.textanalytics.lucene;

import com.ibm.spss.textanalytics.StorageException;

import org.junit.Before;
import org.junit.Test;

public class LuceneUtilsTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public final void convertToBooleanQuery() {
		// Boolean query expressions
		String[] testExpressions = { "apple pie", "*apple pie", "*medical/surgical sales growth*", "<NOT> apple pie", "apple pie <AND> cream", "apple pie <AND> <NOT> cream", "apple pie <OR> cream <AND> brandy", "<NOT> apple pie <AND> <NOT> cream", "<NOT> (apple <AND> tasty)", "<NOT> apple <AND> <NOT> tasty)" };
		try {
			for (String boolquery : testExpressions) {
				System.out.println(boolquery+"\t"+LuceneUtils.convertToBoolQuery("Term",boolquery));
			}
		} catch (StorageException e) {
			e.printStackTrace();
		}

	}

}
