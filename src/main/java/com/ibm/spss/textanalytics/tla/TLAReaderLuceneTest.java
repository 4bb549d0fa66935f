/*
 * Exercises TLAReaderLucene against extraction indexes on a local disk, plus a Lucene QueryParser
 * on its own, mostly by printing results rather than checking them. Each reader test follows the
 * same order: set the storage path, open, query, then close. Queries go through a
 * TLATopMostFreqConfig, which combines a Lucene filter query, minimum document and occurrence
 * counts, a search kind (TERM or TYPE), a sort kind and a sort order, and they return a
 * PagedResult of TLAInfo. Only the last test asserts a count; the others fail only when an
 * exception is thrown.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TLAReaderLuceneTest {

	/**
	 * Sorts the entries into three disjoint tallies and prints them. An entry that is both a
	 * descriptor and in a category rule counts only as Both, a descriptor alone counts as Baskets,
	 * a category rule alone counts as Fx, and an entry with neither is not counted. For example,
	 * flags (true,true), (true,false) and (false,false) print Fx: 0 Baskets: 1 Both: 1.
	 */
	public void displayInCategoryColumnResults(PagedResult<TLAInfo> result) {
	
		int baskets = 0;
		int fxs = 0;
		int both = 0;
		for (TLAInfo tlaInfo : result.getList()) {
			if (tlaInfo.isDescriptor() && tlaInfo.isInCategoryRule()) {
				both++;
			} else if (tlaInfo.isDescriptor()) {
				baskets++;
			} else if (tlaInfo.isInCategoryRule()) {
				fxs++;
			}
		}
		System.out.println("Fx: " + fxs + " Baskets: " + baskets + " Both: " + both);
	}
	
	@Before
	public void setUp() throws Exception {
	}
	
	@Test
	public final void test_QueryParser() throws ParseException {

		Analyzer analyzer = new KeywordAnalyzer();
		// KeywordAnalyzer keeps each value as one token. The default field type_1 does not apply
		// to the queries below, because each of them names its field.
		QueryParser clsfyFilterParser = new QueryParser(StorageManagerLucene.LUCENE_VERSION, "type_1", analyzer);
		// Without this setting the parser throws a ParseException on the patterns below that start
		// with *.
		clsfyFilterParser.setAllowLeadingWildcard(true);
		System.out.println(clsfyFilterParser.parse("type1:Unknown"));
		System.out.println(clsfyFilterParser.parse("type1:Unknow*"));
		System.out.println(clsfyFilterParser.parse("type1:*Unknown*"));
		// Inside quotes the asterisks are literal characters, not wildcards, so this prints a
		// plain term query instead of a wildcard query.
		System.out.println(clsfyFilterParser.parse("type1:\"*Unknown*\""));
		System.out.println(clsfyFilterParser.parse("type1:*nknow*"));
	}
	
	@Test
	public final void test_getTypePattern2nbTermPatterns() throws StorageException, IOException {

		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_alex_260516";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		// Prints the map the reader returns, keyed by type pattern.
		Map<String, Integer> type2termPatternCount = tlaReader.getTypePattern2nbTermPatterns();
		System.out.println(type2termPatternCount);
		tlaReader.close();
		
	}
	@Test
	public final void test_Filter() throws StorageException {

		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_alex_260516";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		
		// Page 1 with a page size this large brings back the whole filtered result in one call.
		int maxPerPage = 100000;
		int pageNum = 1;
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		// Lucene syntax: term1 or term2 must contain access, and term2 must also contain either
		// also or gre.
		config.setFilterQuery("(term1:*access*  OR term2:*access*) AND (term2:*also* OR term2:*gre*)");
		config.setMinNbD(0);
		config.setMinNbOcc(0);
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		List<TLAInfo> docInfos = result.getList();
		for (TLAInfo docInfo : docInfos) {
			System.out.println(docInfo);
		}
		tlaReader.close();
		
	}
	@Test
	public void test_getTopMostFreq() throws StorageException {
		
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IR_33K_TLA_151216";

		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		int maxPerPage = 10000;
		int pageNum = 1;
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setMinNbOcc(1);
		config.setMinNbD(1);
		// With ascending order by global frequency, the least frequent patterns are printed first.
		config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		long start = System.currentTimeMillis();
		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		// The total is printed next to the page number so it can be compared with the number of
		// entries on this page.
		System.out.println("PAGENUM:" + pageNum + " TOTAL:" + result.getTotalElem());
		List<TLAInfo> docInfos = result.getList();
		for (TLAInfo docInfo : docInfos) {
			System.out.println(docInfo);
		}
		// The elapsed time covers both the query and the printing of every entry.
		System.out.println(docInfos.size() + " patterns in " + (System.currentTimeMillis() - start) + " msec");
		tlaReader.close();
	}

	@Test
	public void test_getTLMatches() throws StorageException {
		
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_221116";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		// Walks every match without a config or paging and counts them along the way.
		Iterator<TLAInfo> it = tlaReader.getTlaMatches();
		int i = 0;
		while (it.hasNext()) {
			TLAInfo info = it.next();
			System.out.println(info.getTermPattern());
			i++;
		}
		System.out.println("Nb TLs:" + i);
		tlaReader.close();
	}
	
	@Test
	public void test_getTLMatches_typeFilter() {

		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		try {
			tlaReader.setStoragePath(repository);
			tlaReader.open();

			int maxPerPage = 1000;
			int pageNum = 1;
			TLATopMostFreqConfig config = new TLATopMostFreqConfig();
			// The Lucene filter and the added type pattern both narrow the result to Unknown
			// followed by Negative. The pattern uses the same _+_ separator that
			// TLARecord.getTypePattern builds.
			config.setFilterQuery("type1:\"Unknown\" AND type2:\"Negative\"");
			config.addTypePattern("Unknown_+_Negative");
			config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
			config.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
			config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
			config.setMinNbD(1);
			config.setMinNbOcc(1);
			
			long start = System.currentTimeMillis();
			// Unlike the other tests, this timing covers getTlaMatches alone.
			PagedResult<TLAInfo> result = tlaReader.getTlaMatches(config, maxPerPage, pageNum);
			System.out.println("tlaReader.getTlaMatches(): " + (System.currentTimeMillis() - start) + " msec");
			int i = 0;
			for (TLAInfo info : result.getList()) {
				// Only the case_+_closed entry is printed, so the rest of the output is made up of
				// counts.
				if (info.getTermPattern().equals("case_+_closed")) {
					System.out.println(info);
				}
				i++;
			}
			displayInCategoryColumnResults(result);
			System.out.println("Nb TLs:" + i);
			tlaReader.close();
			
			// The same config object is reused for the second query. Each setting is set again,
			// except the type pattern, which is added to through addTypePattern.
			config.setFilterQuery("type1:\"Unknown\"");
			config.addTypePattern("Unknown");
			config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
			config.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
			config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
			config.setMinNbD(1);
			config.setMinNbOcc(1);
			// The reader has to be opened again because it was closed after the first query.
			tlaReader.open();
			start = System.currentTimeMillis();
			result = tlaReader.getTlaMatches(config, maxPerPage, pageNum);
			System.out.println("tlaReader.getTlaMatches(): " + (System.currentTimeMillis() - start) + " msec");
			i = 0;
			for (TLAInfo info : result.getList()) {
				if (info.getTermPattern().equals("case_+_closed")) {
					System.out.println(info);
				}
				i++;
			}
			displayInCategoryColumnResults(result);
			System.out.println("Nb TLs:" + i);
			tlaReader.close();
	
		} catch (StorageException e) {
			e.printStackTrace();
			// A StorageException from any step prints its stack trace and then fails the test with
			// its message.
			Assert.fail(e.toString());
		}
	}
	
	@Test
	public void test_getTlas() throws StorageException {
		
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_221116";

		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		Iterator<TLAInfo> it = tlaReader.getTlas();
		int i = 0;
		Set<String> patternsSeen = new HashSet<>();
		while (it.hasNext()) {
			TLAInfo info = it.next();
			// HashSet.add returns false when a term pattern has already been seen, so each repeat
			// is reported on stderr without failing the test.
			if (!patternsSeen.add(info.getTermPattern())) {
				System.err.println("Duplicate term pattern:" + info.getTermPattern());
			}
			i++;
		}
		System.out.println("Nb TLs:" + i);
		tlaReader.close();
	}
	
	@Test
	public void test_getTopMostFreq_TYPES() throws StorageException {
		
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_alex_260516";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		// Same query as test_getTopMostFreq but on another index with a page of 50, so the printed
		// TOTAL can be larger than the list.
		int maxPerPage = 50;
		int pageNum = 1;
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setMinNbOcc(1);
		config.setMinNbD(1);
		config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		long start = System.currentTimeMillis();
		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		System.out.println("PAGENUM:" + pageNum + " TOTAL:" + result.getTotalElem());
		List<TLAInfo> docInfos = result.getList();
		for (TLAInfo docInfo : docInfos) {
			System.out.println(docInfo);
		}
		System.out.println(docInfos.size() + " patterns in " + (System.currentTimeMillis() - start) + " msec");
		tlaReader.close();
	}

	@Test
	public void test_getTopMostFreq_TYPES_Filtering_Defect_77165() throws StorageException {
		
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_wrongFiltering";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		int maxPerPage = 50;
		int pageNum = 1;
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		// With this minimum of 8 occurrences and the filter below, the index is expected to yield
		// exactly 2 type patterns.
		config.setMinNbOcc(8);
		config.setMinNbD(1);
		config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		config.setSortKind(TopMostFreqConfig.SortKind.NONE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		// Matches when any of the fields type1 to type6 contains Ch.
		config.setFilterQuery("(type1:*Ch* OR type2:*Ch* OR type3:*Ch* OR type4:*Ch* OR type5:*Ch* OR type6:*Ch*)");
		long start = System.currentTimeMillis();
		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		System.out.println("PAGENUM:" + pageNum + " TOTAL:" + result.getTotalElem());
		List<TLAInfo> docInfos = result.getList();
		for (TLAInfo docInfo : docInfos) {
			System.out.println(docInfo);
		}
		System.out.println(docInfos.size() + " patterns in " + (System.currentTimeMillis() - start) + " msec");
		// Checks only the size of this page, which holds at most 50 entries, so it reflects the
		// full filtered count only while that count stays under 50.
		Assert.assertTrue("Expect 2 patterns with nbOcc >= 8", docInfos.size() == 2);
		tlaReader.close();
	}

}
