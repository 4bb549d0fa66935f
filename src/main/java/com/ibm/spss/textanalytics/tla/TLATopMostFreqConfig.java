package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.TopMostFreqConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings of a list of most frequent text link patterns, with the pattern filters: a query on
 * the slots of the individual matches (term1:..., type1:...) and the type patterns to keep (all
 * when none was added).
 */
public class TLATopMostFreqConfig extends TopMostFreqConfig {
	private String filterQuery = null;
	private List<String> typePatterns = new ArrayList<String>();

	public TLATopMostFreqConfig() {
		super();
	}

	/**
	 * Copies the settings of another config.
	 */
	protected TLATopMostFreqConfig(TLATopMostFreqConfig other) {
		super(other);
		this.filterQuery = other.filterQuery;
		this.typePatterns = new ArrayList<String>(other.typePatterns);
	}

	/** @return the query on the slots of the matches; null or empty for none */
	public String getFilterQuery() {
		return filterQuery;
	}

	public void setFilterQuery(String filterQuery) {
		this.filterQuery = filterQuery;
	}

	/**
	 * Adds a type pattern to those kept, e.g. "Unknown_+_Negative".
	 */
	public void addTypePattern(String typePattern) {
		typePatterns.add(typePattern);
	}

	/**
	 * @return true if no type pattern was added, else if typePattern is one of them
	 */
	public boolean isValidTypePattern(String typePattern) {
		return typePatterns.isEmpty() || typePatterns.contains(typePattern);
	}

	/**
	 * Adds the pattern filters to the common settings; the type patterns are one per line.
	 */
	@Override
	public Properties toProperties() {
		Properties props = super.toProperties();
		if (filterQuery != null) {
			props.setProperty("filterQuery", filterQuery);
		}
		StringBuilder typePatternLines = new StringBuilder();
		for (String typePattern : typePatterns) {
			typePatternLines.append(typePattern).append('\n');
		}
		props.setProperty("typePatterns", typePatternLines.toString());
		return props;
	}
}
