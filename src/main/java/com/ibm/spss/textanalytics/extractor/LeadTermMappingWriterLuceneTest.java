/*
 * JUnit tests around the lead-term mapping index. One checks how a word-boundary regex matches a
 * phrase. Three open extractions already stored on disk through ExtractionReaderLucene: one
 * asserts a lead term lookup, one times follower lookups, and one prints a page of the most
 * frequent terms. The last writes ten lead-term documents through LeadTermMappingWriterLucene.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * test class for LeadTermMappingWriterLucene
 */
public class LeadTermMappingWriterLuceneTest {
	
	/**
	 * @throws java.lang.Exception
	 */
	@Before
	public void setUp() throws Exception {
	}	
	
	/**
	 * Test method for word boundary matching with a regular expression.
	 */
	@Test
	public final void test_find() {
		
		// \b needs a word/non-word change on each side. In "my dog's" the space before and the
		// apostrophe after "dog" supply those changes, so matches() succeeds on the whole string
		// and group(0) prints it.
		Pattern re = Pattern.compile(".*\\bdog\\b.*");
		Matcher m = re.matcher("my dog's");
		if (m.matches()) {
		    System.out.println("found:"+ m.group(0));
		} 
		
	}
	
	/**
	 * Test method to look up the lead term / type pair of a lead term
	 */
	@Test
	public final void test_getLeadTermTypePair() throws StorageException {		
		// The repository must already hold an extraction; the test only reads it.
		final String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_211016";
		// open repository
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		
		// The same lookup is asserted twice, so both calls must return a pair whose term is songs.
		Assert.assertTrue(extractionReader.getLeadTermMappingReader().getLeadTermTypePair("songs").term.equals("songs"));
		Assert.assertTrue(extractionReader.getLeadTermMappingReader().getLeadTermTypePair("songs").term.equals("songs") );
		extractionReader.close();
	}
	
	/**
	 * 
	 * @throws StorageException
	 */
	@Test
	public final void test_speedWithTermsEnum() throws StorageException {		
		final String repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_IRS_2003_33k";
		// open repository
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		
		Iterator<String> leadTermIt = extractionReader.getLeadTerms();
		List<String> leadTerms = new ArrayList<String>();
		// add all lead terms in a list
		while (leadTermIt.hasNext()) {
			leadTerms.add(leadTermIt.next());
		}
		// Shuffling makes the lookups visit lead terms in random order rather than in iteration
		// order.
		Collections.shuffle(leadTerms);

		// Only the loop of follower lookups is timed; the results are discarded and the elapsed
		// milliseconds are printed.
		long start = System.currentTimeMillis();	
		// look up the follow terms of every lead term
		for (String leadTerm : leadTerms) {		
			extractionReader.getFollowTerms(leadTerm);
		}
		
		System.out.println(System.currentTimeMillis() - start + " msecs");
		extractionReader.close();
	}
	
	/**
	 * 
	 * @throws StorageException
	 */
	@Test
	public final void test_getTopMostFreq_TERMS() throws StorageException {		
		final String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_211016";
		// open repository
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		
		// Asks for page 1 with up to 200 terms, ordered by global frequency, highest first.
		int maxPerPage = 200;
		int pageNum = 1;
		
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setMinNbD(-1);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		
		PagedResult<TermInfo> result = extractionReader.getLeadTermMappingReader().getTopMostFreq(config, maxPerPage , pageNum, null);
				
		// display the most frequent terms
		for (TermInfo termInfo : result.getList()) {		
			System.out.println(termInfo );
		}
		extractionReader.close();
	}
	
	/**
	 * Test method to index a few docs
	 */
	@Test
	public void test_WriteDocs() 
	{ 
 		String repository = "C:\\temp\\tempRepos";
		LeadTermMappingWriterLucene writer = new LeadTermMappingWriterLucene();
		
		try { 
			writer.setStoragePath(repository);
			// open() uses CREATE mode, so each run replaces any index already in this storage
			// folder.
			writer.open();	   
			int maxDoc=10;
			String type="Unknown";
			// Each of the ten documents has a lead form from songs0 to songs9 and a single
			// follower from song0 to song9 of type Unknown. Each has lead count 3 and own count 2;
			// the document count is not set.
			for (int i=0; i<maxDoc; i++) {	
				int docId = i;
				LeadTermInfo leadTermInfo = new LeadTermInfo();
				leadTermInfo.setLeadform("songs" + docId );
				leadTermInfo.addFollow("song" + docId , type);
				leadTermInfo.setLeadnboccs(3);
				leadTermInfo.setOwnNboccs(2);
				leadTermInfo.setLeadtype(type) ; 
		    	writer.indexOneDoc(leadTermInfo);
			}
			// close commits the ten added documents to the folder.
			writer.close(); 	
		} catch (StorageException e) { 
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	} 

}
