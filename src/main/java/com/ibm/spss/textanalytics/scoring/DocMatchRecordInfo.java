package com.ibm.spss.textanalytics.scoring;

import java.util.List;

/**
 * One record of the document match index: the terms and text link patterns of a document
 * matched by a category (catId and catPath set) or by a descriptor (desc set, catId null).
 */
public class DocMatchRecordInfo extends DocMatchInfo {
	private String catId;
	private String catPath;
	private String desc;

	public DocMatchRecordInfo(String catId, String catPath, String desc, String docId, List<String> termMatches, List<String> TLMatches) {
		super(docId, termMatches, TLMatches);
		this.catId = catId;
		this.catPath = catPath;
		this.desc = desc;
	}

	/** @return the category id, or null for a descriptor record */
	public String getCatId() {
		return catId;
	}

	/** @return the category path, or null for a descriptor record */
	public String getCatPath() {
		return catPath;
	}

	/** @return the descriptor, or null for a category record */
	public String getDesc() {
		return desc;
	}
}
