package com.ibm.spss.textanalytics.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map holding at most maxEntries entries; the least recently used entry is dropped first.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final int maxEntries;

	public LRUCache(int maxEntries) {
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxEntries;
	}
}
