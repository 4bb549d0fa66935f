package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.TopMostFreqConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Settings of a list of most frequent concepts or types, with the concept filters: the types to
 * keep (all when empty) and a searched form with its anchor.
 */
public class XtrTopMostFreqConfig extends TopMostFreqConfig {
	private List<String> types = new ArrayList<String>();
	private String searchForm = null;
	private Anchor searchFormAnchor = Anchor.CONTAINS;

	public XtrTopMostFreqConfig() {
		super();
	}

	/**
	 * @return the types to keep, empty for all; the list may be changed in place
	 */
	public List<String> getTypes() {
		return types;
	}

	/** @return the searched form, a regular expression; null or empty for none */
	public String getSearchForm() {
		return searchForm;
	}

	public void setSearchForm(String searchForm) {
		this.searchForm = searchForm;
	}

	public Anchor getSearchFormAnchor() {
		return searchFormAnchor;
	}

	public void setSearchFormAnchor(Anchor searchFormAnchor) {
		this.searchFormAnchor = searchFormAnchor;
	}

	/**
	 * Adds the concept filters to the common settings; the types are one per line.
	 */
	@Override
	public Properties toProperties() {
		Properties props = super.toProperties();
		StringBuilder typeLines = new StringBuilder();
		for (String type : types) {
			typeLines.append(type).append('\n');
		}
		props.setProperty("types", typeLines.toString());
		if (searchForm != null) {
			props.setProperty("searchForm", searchForm);
		}
		props.setProperty("searchFormAnchor", searchFormAnchor.name());
		return props;
	}

	@Override
	public void initFromProperties(Properties props) {
		super.initFromProperties(props);
		String typeLines = props.getProperty("types", "");
		types = typeLines.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(typeLines.split("\n")));
		searchForm = props.getProperty("searchForm");
		searchFormAnchor = Anchor.valueOf(props.getProperty("searchFormAnchor", searchFormAnchor.name()));
	}
}
