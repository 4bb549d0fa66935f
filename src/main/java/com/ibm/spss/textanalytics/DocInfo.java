package com.ibm.spss.textanalytics;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One document of a paged document list: its TA doc id, user doc id, rank and best highlighted
 * fragment, and its document flag if any.
 */
public class DocInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String docid;
	private String userDocid;
	private int rank;
	private String besthl;
	private String documentFlag;

	/**
	 * Flagged documents first (by flag name), documents without a flag last; equal flags keep
	 * their order in a stable sort.
	 */
	public static final Comparator<DocInfo> BY_DOCUMENT_FLAG = new Comparator<DocInfo>() {
		@Override
		public int compare(DocInfo d1, DocInfo d2) {
			String f1 = d1.getDocumentFlag();
			String f2 = d2.getDocumentFlag();
			if (f1 == null) {
				return (f2 == null) ? 0 : 1;
			}
			if (f2 == null) {
				return -1;
			}
			return f1.compareTo(f2);
		}
	};

	public DocInfo() {
	}

	public String getDocid() {
		return docid;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	public String getUserDocid() {
		return userDocid;
	}

	public void setUserDocid(String userDocid) {
		this.userDocid = userDocid;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getBesthl() {
		return besthl;
	}

	public void setBesthl(String besthl) {
		this.besthl = besthl;
	}

	public String getDocumentFlag() {
		return documentFlag;
	}

	public void setDocumentFlag(String documentFlag) {
		this.documentFlag = documentFlag;
	}

	@Override
	public String toString() {
		return "DocInfo [docid=" + docid + ", userDocid=" + userDocid + ", rank=" + rank + ", documentFlag=" + documentFlag + ", besthl=" + besthl + "]";
	}
}
