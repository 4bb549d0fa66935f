package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * POJO class to hold relevant information for a relevance calculation process
 * for a given document. 
 *
 */
public class DocMatchInfo {
	private String docId;
	
	/**
	* List of matched TL for a given category.
    */
	private List<String> TLMatches = new ArrayList<String>();
	
	/**
	 * List of matched concepts for a given category.
	 */
	private List<String> termMatches = new ArrayList<String>();
	
	public static String NO_RELEVANCE_VALUE_FLAG = "-";

	/**
	 * Default is no relevance info available.
	 */
	private String relevance = "-";

	public DocMatchInfo() {
	}
	
	/**
	 * Keeps the caller's lists themselves, so later changes the caller makes to them show up here.
	 */
	public DocMatchInfo(String docId, List<String> termMatches, List<String> TLMatches) {
		this.docId = docId;
		this.termMatches = termMatches;
		this.TLMatches = TLMatches;
	}
	
	/**
	 * Copies each set into a new list, so the list order is the set's iteration order.
	 */
	public DocMatchInfo(String docId, Set<String> termMatches, Set<String> TLMatches) {
		this.docId = docId;
		this.termMatches = new ArrayList<String>(termMatches);
		this.TLMatches = new ArrayList<String>(TLMatches);
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public List<String> getTLMatches() {
		return TLMatches;
	}

	public void setTLMatches(List<String> tLMatches) {
		TLMatches = tLMatches;
	}

	public List<String> getTermMatches() {
		return termMatches;
	}

	public void setTermMatches(List<String> termMatches) {
		this.termMatches = termMatches;
	}

	public String getRelevance() {
		return relevance;
	}

	public void setRelevance(String relevance) {
		this.relevance = relevance;
	}

	@Override
	public String toString() {
		return "DocMatchInfo [docId=" + docId + ", TLMatches=" + TLMatches + ", termMatches=" + termMatches
				+ ", relevance=" + relevance + "]";
	}

	/**
     * Used to sort based on decreasing relevance number.
     */
	public static Comparator<DocMatchInfo> BY_DECREASING_RELEVANCE = new Comparator<DocMatchInfo>() {

		@Override
		public int compare(DocMatchInfo o1, DocMatchInfo o2) {
			String relevanceStr1 = o1.getRelevance();
			String relevanceStr2 = o2.getRelevance();
			// A value equal to the flag sorts after every numeric one, whichever side it is on;
			// two flags compare equal.
			if (relevanceStr1.equals(NO_RELEVANCE_VALUE_FLAG)) {
				if (relevanceStr2.equals(NO_RELEVANCE_VALUE_FLAG)) {
					return 0;
				} else {
					// no relevance info on left side is 'smaller'.
					return 1;
				}
			} else {
				if (relevanceStr2.equals(NO_RELEVANCE_VALUE_FLAG)) {
					// no relevance info on right side is 'smaller'.
					return -1;
				}
				
				// remove '=' sign before conversion to integer.
				if (relevanceStr1.endsWith("=")) {
					// Drops one trailing '=' so that "12=" parses as 12 and ties with "12".
					relevanceStr1 = relevanceStr1.substring(0, relevanceStr1.length() - 1);
				}

				if (relevanceStr2.endsWith("=")) {
					relevanceStr2 = relevanceStr2.substring(0, relevanceStr2.length() - 1);
				}

				// Any other non-numeric text throws NumberFormatException out of the sort.
				int relevance1 = Integer.parseInt(relevanceStr1);
				int relevance2 = Integer.parseInt(relevanceStr2);

				// Explicit comparisons rather than subtracting, since relevance1 - relevance2 can
				// overflow for far-apart values.
				if (relevance1 > relevance2) {
					return -1;
				} else if (relevance1 < relevance2) {
					return 1;
				} else {
					return 0;
				}
			}
		}

	};


}
