/*
 * Checks that a page stored through one InfoCacheManager can be read back by a second manager
 * built over the same folder and name, and that lookups miss for another page number or for a
 * config whose sort kind changed.
 */
package com.ibm.spss.textanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InfoCacheManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An empty subclass gives the test a config it can build directly and later change with
	 * setSortKind.
	 */
	private static class Config extends TopMostFreqConfig {
	}

	@Test
	public void cachesPagesByConfigAndPage() {
		String repo = tmp.getRoot().getPath();
		Config config = new Config();
		InfoCacheManager<TermInfo> cache = new InfoCacheManager<TermInfo>(repo, "getTopMostFreq");
		assertNull(cache.getCachedPage(config, 10, 1));
		PagedResult<TermInfo> page = new PagedResult<TermInfo>(1, 10, 1, 1);
		page.setList(Arrays.asList(new TermInfo("pizza", "Unknown", 3, 4L)));
		cache.updateCache(page);

		// A second manager over the same folder and name must see the page that the first one
		// stored.
		InfoCacheManager<TermInfo> other = new InfoCacheManager<TermInfo>(repo, "getTopMostFreq");
		PagedResult<TermInfo> cached = other.getCachedPage(config, 10, 1);
		assertEquals("pizza", cached.getList().get(0).getForm());
		assertEquals(1, cached.getTotalElem());
		assertNull(other.getCachedPage(config, 10, 2));
		config.setSortKind(TopMostFreqConfig.SortKind.BY_CONCEPT);
		assertNull(other.getCachedPage(config, 10, 1));
	}
}
