/*
 * JUnit test that builds the Lucene scorer on a fixed local extraction folder and calls
 * scoreCategories with null config and resources, printing any exception instead of failing.
 */
package com.ibm.spss.textanalytics.scoring.api;

import org.junit.Before;
import org.junit.Test;

public class InteractiveScoringAPI_PureLuceneTest {

	@Before
	public void setUp() throws Exception {
		}

	@Test
	public void testScoreCategories_Music() {
		
		String repository = 
			  "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		
		InteractiveScoringAPI_PureLucene catAPI = new InteractiveScoringAPI_PureLucene(repository);
		
		try {
			catAPI.scoreCategories(repository, null, null);
		} catch (InteractiveScoringAPIException e) {
			e.printStackTrace();
		}

	}

}
