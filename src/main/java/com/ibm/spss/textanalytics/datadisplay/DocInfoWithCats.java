package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.scoring.DocMatchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A document of a data display list: its ids, highlighted snippet and flag (DocInfo), the ids and
 * paths of the categories it is in, and its relevance class in the selected category.
 */
public class DocInfoWithCats extends DocInfo {
	private static final long serialVersionUID = 1L;

	List<String> matchedCategoryIds = new ArrayList<String>();
	List<String> matchedCategoryPaths = new ArrayList<String>();
	String relevance = DocMatchInfo.NO_RELEVANCE_VALUE_FLAG;

	/** @return the TA document id, as getDocid() */
	public String getDocId() {
		return getDocid();
	}

	/** @return the best highlighted fragments of the text */
	public String getSnippet() {
		return getBesthl();
	}

	public List<String> getMatchedCategoryIds() {
		return matchedCategoryIds;
	}

	/** @return the category paths, names joined by "/", in the order of getMatchedCategoryIds() */
	public List<String> getMatchedCategoryPaths() {
		return matchedCategoryPaths;
	}

	/** @return the relevance class (an int, maybe followed by "="), or "-" if none */
	public String getRelevance() {
		return relevance;
	}

	@Override
	public String toString() {
		return "DocInfoWithCats [" + super.toString() + ", matchedCategoryPaths=" + matchedCategoryPaths + ", relevance=" + relevance + "]";
	}
}
