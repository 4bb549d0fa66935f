/*
 * Two JUnit tests with no assertions, so each passes unless an exception escapes. The first
 * round-trips a TermInfo through JSON text and prints the rebuilt object's JSON. The second writes
 * an XtrTopMostFreqConfig and a page of TermInfo query results to CacheManager caches, reads both
 * back and prints timings. It uses fixed local Windows paths for the caches and for the extraction
 * repository.
 */
package com.ibm.spss.textanalytics;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class TermInfoTests {

	/**
	 * @throws java.lang.Exception
	 */
	@Before
	public void setUp() throws Exception
	{
	}

	/**
	 * Test method for {@link com.ibm.spss.textanalytics.TermInfo#toJSON()}.
	 */
	@Test
	public final void test_TermInfoJSon()
	{
		TermInfo termInfo = new TermInfo();
		termInfo.setForm("term");
		termInfo.setType("Unknown");
		termInfo.setDocFreq(5);
		termInfo.setTermFreq(6L);
		termInfo.setTermFreq_LeadTerm(3L);

		// The object is serialized to text so that the parse below reads exactly the string
		// toJSONObject produces.
		JSONObject jobj = (JSONObject) termInfo.toJSONObject();
		String jsonString = jobj.toString();
		
		try
		{
			// JSON.parse declares IOException, caught below and rethrown, so a failure fails the
			// test.
			JSONObject jobj2 = (JSONObject) JSON.parse(jsonString);
			TermInfo termInfo2 = new TermInfo(jobj2);
			String json = termInfo2.toJSON();
			// Printed only; the rebuilt TermInfo is not compared with the first one.
			System.out.println(json);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			// Rethrown after printing so the test still fails on it.
			throw e;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Writes and reads a config and a page of TermInfo results to/from the cache.
	 */
	@Test
	public final void test_writeAndRead()
	{
		String cacherepository = "C:\\temp\\tempRepos";
		String cacheName = "termInfoCache";
		CacheManager ticm = new CacheManager(cacherepository, cacheName);
		
		String configCacheName = "xtrTopMostFreqConfigCache";
		CacheManager xtrTopMostFreqConfigCache = new CacheManager(cacherepository, configCacheName);

		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_IRS_33K_310117";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		try
		{
			// A StorageException here is only printed, and execution continues.
			extractionReader.setStoragePath(repository);
		}
		catch (StorageException e1)
		{
			e1.printStackTrace();
		}
		int maxPerPage = 1000;
		int pageNum = 2;
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		config.setMinNbD(0);
		
		LeadTermMappingReaderLucene leadTermMappingReader = (LeadTermMappingReaderLucene) extractionReader.getLeadTermMappingReader();
		
		long start=0, time=0;
		PagedResult<TermInfo> result = null;

		try
		{
			start = System.currentTimeMillis();
			// Writes the config's Properties, reads them back and re-initializes config from them,
			// so the query below runs with the config as it came out of the cache.
			xtrTopMostFreqConfigCache.write(config.toProperties());
			Properties configProps = (Properties) xtrTopMostFreqConfigCache.read();
			config.initFromProperties(configProps);
			time = System.currentTimeMillis() - start;
			System.out.println("Write and Read config to/from cache: " + time + " msec");

			// The reader is opened for the query and closed in finally, so it is closed even when
			// the query throws; result is used only after it is closed.
			extractionReader.open();
			try
			{
				start = System.currentTimeMillis();
				result = leadTermMappingReader.getTopMostFreq_V2 (config, maxPerPage, pageNum, null);
				time = System.currentTimeMillis() - start;
				System.out.println("leadTermMappingReader.getTopMostFreq(): " + time + " msec" +
						"  Last page=" +  result.getLastPage());
			}
			finally
			{
				extractionReader.close();
			}
			
			start = System.currentTimeMillis();
			// Only reached when the query returned normally, since a StorageException jumps to the
			// catch below, so result is set here.
			ticm.write(result.getList());
			time = System.currentTimeMillis() - start;
			System.out.println("Wrote " + maxPerPage + " termInfos  to cache in " + time + " msecs");
					
			start = System.currentTimeMillis();
			List<TermInfo> cachedList = (List<TermInfo>) ticm.read();
			time = System.currentTimeMillis() - start;
			System.out.println("Read " + maxPerPage + " termInfos  from cache in " + time + " msecs");

			start = System.currentTimeMillis();
			int i=0;
			// Counts the cached entries; the branch for the first ten is empty, so the loop only
			// advances i, which ends at the list's size.
			for (TermInfo item : cachedList)
			{
				if (i++ < 10)
				{
				}
			}
			time = System.currentTimeMillis() - start;
			System.out.println("Read " + i + " termInfo json strings into jsonobjects in  " + time + " msecs");

		}
		catch (StorageException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			throw e;
		}
	}
}
