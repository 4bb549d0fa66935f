package com.ibm.spss.textanalytics.scoring;

/**
 * One row of the category web table: a pair of categories, the number of documents of each and
 * the number of documents they share.
 */
public class CategoryWebTableRow {
	private String category1;
	private String category2;
	private int nbDocsCat1;
	private int nbDocsCat2;
	private int nbSharedDocs;

	public CategoryWebTableRow(String category1, String category2, int nbDocsCat1, int nbDocsCat2, int nbSharedDocs) {
		this.category1 = category1;
		this.category2 = category2;
		this.nbDocsCat1 = nbDocsCat1;
		this.nbDocsCat2 = nbDocsCat2;
		this.nbSharedDocs = nbSharedDocs;
	}

	/** @return the first category (or descriptor) of the pair */
	public String getCategory1() {
		return category1;
	}

	/** @return the second category of the pair */
	public String getCategory2() {
		return category2;
	}

	public int getNbDocsCat1() {
		return nbDocsCat1;
	}

	public int getNbDocsCat2() {
		return nbDocsCat2;
	}

	/**
	 * @return the number of documents in both categories
	 */
	public int getNbSharedDocs() {
		return nbSharedDocs;
	}

	@Override
	public String toString() {
		return "CategoryWebTableRow [category1=" + category1 + ", category2=" + category2 + ", nbDocsCat1=" + nbDocsCat1 + ", nbDocsCat2=" + nbDocsCat2 + ", nbSharedDocs=" + nbSharedDocs + "]";
	}
}
