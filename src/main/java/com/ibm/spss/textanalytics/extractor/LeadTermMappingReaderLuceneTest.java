/*
 * Runs manual JUnit checks against extraction repositories on disk, printing results to stdout
 * instead of asserting. Each test sets the storage path on an ExtractionReaderLucene, opens it,
 * queries it and closes it. They cover group versus own occurrence counts of lead terms, the
 * timing of type lookups one term at a time against one batch call, and a dump of synonym rule
 * maps.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class LeadTermMappingReaderLuceneTest {

	@Before
	public void setUp() throws Exception {
	}
	
	/**
	 * For every lead term, compares the occurrence count of its whole group with its own count and
	 * tallies how they relate.
	 */
	@Test
    public final void test_getLeadTermGroupNbOccs() throws StorageException {
		
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_sesssion_TLA_021216";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		
		 Iterator<String> leadTermIt = extractionReader.getLeadTerms();
		 
		 int nbOccZero = 0; // lead terms whose group never occurs
		 int nbOccGreaterThanZero = 0; // lead terms whose group occurs at least once
		 
		 
		 int nbLeadTerm0ccsZero = 0; // lead terms which never occur themselves
		 // Lead terms that never occur themselves but whose group does, so their occurrences come
		 // only from follow terms.
		 int nbLeadTerm0ccsZeroButFollowsNonZero = 0;
		 // Lead terms that occur themselves and whose group also occurs.
		 int nbOccsLeadAndFollowsNonZero = 0;
		 
		 while (leadTermIt.hasNext()){
	         String leadTerm = leadTermIt.next();
	         int nbOcc = extractionReader.getFollowTermReader().getLeadTermGroupNboccs(leadTerm);
			 if (nbOcc == 0){
				 nbOccZero ++;
				 
				 
			 }
			 else {
				 nbOccGreaterThanZero++;
				 
			 }

	         int nbLeadTerm0ccs = extractionReader.getFollowTermReader().getLeadTermOwnNboccs(leadTerm);
	         if (nbLeadTerm0ccs == 0){
	        	 nbLeadTerm0ccsZero++;
	        	 if (nbOcc > 0)
	        		 nbLeadTerm0ccsZeroButFollowsNonZero++;	        	
	         } else { // nbLeadTerm > 0
	        	 if (nbOcc > 0)
	        		 nbOccsLeadAndFollowsNonZero++;	        	
	         }
		 }
		 System.out.println("O; " + nbOccZero +   "  >0:" + nbOccGreaterThanZero);
		 System.out.println("LeadTerm own NbOccs == 0: " + nbLeadTerm0ccsZero);
		 System.out.println("LeadTerm own NbOccs == 0 but with non-zero follow nbOcc: " + nbLeadTerm0ccsZeroButFollowsNonZero);
		 System.out.println("Both lead and follows > 0: " + nbOccsLeadAndFollowsNonZero);
		 extractionReader.close();
	}
	
	/**
	 * Compares many single getLeadTermType calls with one list call over the same terms, timing
	 * each with wall-clock milliseconds.
	 */
	@Test
    public final void test_getLeadTermTypes_perf() throws StorageException
    {
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";		
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		int nbLeadTerms = 5000;
		
		Iterator<String> leadTermIt = extractionReader.getLeadTerms();
		List<String> leadTerms = new ArrayList<String>();
		
		int nb = 0;
		// nb is tested before it is incremented, so nb takes values 0 through 5000 and up to 5001
		// lead terms are collected.
		while (leadTermIt.hasNext() && nb++ <= nbLeadTerms){
			leadTerms.add(leadTermIt.next());
		}
		extractionReader.close();
		
		// Each of the three rounds reshuffles the terms and reopens the reader before each timing,
		// so both variants start from a fresh open in a new order.
		for (int i=0; i<3; i++) 
		{
		    Collections.shuffle(leadTerms);
		    extractionReader.open();
			System.out.println("With single leadterm parameter ....");
			long start = System.currentTimeMillis();
			
			for (String leadTerm: leadTerms)
				extractionReader.getLeadTermType(leadTerm);								
			
			System.out.println(System.currentTimeMillis() - start + " msecs");
			
		    extractionReader.close();
						
		    Collections.shuffle(leadTerms);
		    extractionReader.open();
			System.out.println("With list of leadterms ....");
		    start = System.currentTimeMillis();
				
			// Uses the mapping reader's batch overload, so the whole list is resolved in a single
			// call.
			extractionReader.getLeadTermMappingReader().getLeadTermType(leadTerms);
			
		    System.out.println(System.currentTimeMillis() - start + " msecs ");
		    extractionReader.close();
		}
    }

	/**
	 * Prints the synonym rule maps that the follow-term reader returns for a repository containing
	 * pseudo-terms.
	 */
	@Test
	public final void test_getSynoTerms() throws StorageException {

		String repository = "/Users/testuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_pseudoterm_handling";

		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		List<LeadTermMappingReaderLucene.SynoRuleMap> synoTerms = extractionReader.getFollowTermReader().getSynoTerms();
		System.out.println(synoTerms);
		extractionReader.close();
	}
}
