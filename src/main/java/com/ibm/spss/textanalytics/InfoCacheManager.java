package com.ibm.spss.textanalytics;

import java.io.File;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Disk cache of the pages of "most frequent" lists, in the folder
 * &lt;storagePath&gt;/&lt;cacheName&gt;. A page is keyed by the properties of its config, the page
 * size and the page number. updateCache stores a page under the key of the preceding
 * getCachedPage call on the same instance.
 */
public class InfoCacheManager<T> {
	private static final Logger logger = Logger.getLogger(InfoCacheManager.class);

	private final String cacheDir;
	private String lastKey = null;

	public InfoCacheManager(String storagePath, String cacheName) {
		this.cacheDir = storagePath + File.separatorChar + cacheName;
	}

	/**
	 * @return the cached page for the config, page size and page number, or null on a miss
	 */
	@SuppressWarnings("unchecked")
	public PagedResult<T> getCachedPage(TopMostFreqConfig config, int maxPerPage, int pageNum) {
		// Sorted, so that the key does not depend on the order of the properties.
		String key = config.getClass().getName() + new TreeMap<Object, Object>(config.toProperties()) + "/" + maxPerPage + "/" + pageNum;
		lastKey = key;
		try {
			Object[] entry = (Object[]) getCache(key).read();
			if (entry != null && key.equals(entry[0])) {
				return (PagedResult<T>) entry[1];
			}
		} catch (StorageException e) {
			logger.warn("cache miss on unreadable entry: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Stores the page under the key of the last getCachedPage call.
	 */
	public void updateCache(PagedResult<T> page) {
		if (lastKey == null) {
			return;
		}
		try {
			getCache(lastKey).write(new Object[] { lastKey, page });
		} catch (StorageException e) {
			logger.warn("page not cached: " + e.getMessage());
		}
	}

	// One file per key, named after the key's hash; the key stored with the page tells a hash
	// collision from a hit.
	private CacheManager getCache(String key) {
		return new CacheManager(cacheDir, Integer.toHexString(key.hashCode()));
	}
}
