/*
 * Holds the settings of a list and turns them into string properties and back. The fields start
 * with a descending global-frequency sort on terms, with no frequency thresholds. equals, hashCode
 * and toString are all built on toProperties, so two configs compare equal when they have the same
 * class and the same property strings. initFromProperties reads back what toProperties writes, and
 * a key that is absent leaves the current value as it is.
 */
package com.ibm.spss.textanalytics;

import java.util.Properties;

/**
 * Settings of a "most frequent" list (concepts, types or text link patterns): what is searched,
 * the frequency thresholds and the sort. Its properties are the key of the cached pages.
 */
public abstract class TopMostFreqConfig {

	public enum SortKind {
		BY_GLOBAL_FREQ, BY_DOC_FREQ, BY_CONCEPT, BY_TYPE, BY_IN_CATEGORY_OR_RULE, BY_TL_CONCEPT1, NONE
	}

	public enum SortOrder {
		ASCENDING, DESCENDING, NONE
	}

	public enum SearchKind {
		TERM, TYPE
	}

	private SortKind sortKind = SortKind.BY_GLOBAL_FREQ;
	private SortOrder sortOrder = SortOrder.DESCENDING;
	private SearchKind searchKind = SearchKind.TERM;
	private int minNbD = 0;
	/**
	 * Integer.MAX_VALUE stands for no upper bound. The class has no setter for this field, so only
	 * initFromProperties or the copy constructor can change it.
	 */
	private int maxNbD = Integer.MAX_VALUE;
	private int minNbOcc = 0;

	protected TopMostFreqConfig() {
	}

	/**
	 * Copies the settings of another config.
	 */
	protected TopMostFreqConfig(TopMostFreqConfig other) {
		this.sortKind = other.sortKind;
		this.sortOrder = other.sortOrder;
		this.searchKind = other.searchKind;
		this.minNbD = other.minNbD;
		this.maxNbD = other.maxNbD;
		this.minNbOcc = other.minNbOcc;
	}

	/**
	 * @return the settings as properties; subclasses add theirs
	 */
	public Properties toProperties() {
		Properties props = new Properties();
		props.setProperty("sortKind", sortKind.name());
		props.setProperty("sortOrder", sortOrder.name());
		props.setProperty("searchKind", searchKind.name());
		props.setProperty("minNbD", Integer.toString(minNbD));
		props.setProperty("maxNbD", Integer.toString(maxNbD));
		props.setProperty("minNbOcc", Integer.toString(minNbOcc));
		return props;
	}

	/**
	 * Sets the settings found in the properties written by toProperties.
	 */
	public void initFromProperties(Properties props) {
		// Each key falls back to the field's current value, so properties holding only minNbD=3
		// change minNbD alone. An unknown enum name makes valueOf throw IllegalArgumentException,
		// and a count that is not a number throws NumberFormatException.
		sortKind = SortKind.valueOf(props.getProperty("sortKind", sortKind.name()));
		sortOrder = SortOrder.valueOf(props.getProperty("sortOrder", sortOrder.name()));
		searchKind = SearchKind.valueOf(props.getProperty("searchKind", searchKind.name()));
		minNbD = Integer.parseInt(props.getProperty("minNbD", Integer.toString(minNbD)));
		maxNbD = Integer.parseInt(props.getProperty("maxNbD", Integer.toString(maxNbD)));
		minNbOcc = Integer.parseInt(props.getProperty("minNbOcc", Integer.toString(minNbOcc)));
	}

	@Override
	public boolean equals(Object obj) {
		// The exact-class test means a subclass never equals its parent, even when their
		// properties match.
		return (obj != null) && (obj.getClass() == getClass()) && toProperties().equals(((TopMostFreqConfig) obj).toProperties());
	}

	@Override
	public int hashCode() {
		// Hashing the same properties that equals compares keeps hashCode consistent with equals.
		return toProperties().hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + toProperties();
	}

	public SortKind getSortKind() {
		return sortKind;
	}

	public void setSortKind(SortKind sortKind) {
		this.sortKind = sortKind;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public SearchKind getSearchKind() {
		return searchKind;
	}

	public void setSearchKind(SearchKind searchKind) {
		this.searchKind = searchKind;
	}

	public int getMinNbD() {
		return minNbD;
	}

	public void setMinNbD(int minNbD) {
		this.minNbD = minNbD;
	}

	public int getMaxNbD() {
		return maxNbD;
	}

	public int getMinNbOcc() {
		return minNbOcc;
	}

	public void setMinNbOcc(int minNbOcc) {
		this.minNbOcc = minNbOcc;
	}
}
