package com.ibm.spss.textanalytics;

import java.util.HashSet;
import java.util.Set;

/**
 * One document of a repository with the terms and types extracted from it.
 */
public class DocumentRecord {
	private int id;
	private String docText;
	private String docId;
	private boolean isEmpty;
	private Set<String> terms = new HashSet<String>();
	private Set<String> types = new HashSet<String>();

	/**
	 * @param id
	 *            the Lucene doc number
	 * @param docText
	 *            the document text
	 * @param docId
	 *            the document id stored in the index
	 * @param isEmpty
	 *            true if the document has no text
	 */
	public DocumentRecord(int id, String docText, String docId, boolean isEmpty) {
		this.id = id;
		this.docText = docText;
		this.docId = docId;
		this.isEmpty = isEmpty;
	}

	public int getId() {
		return id;
	}

	public String getDocText() {
		return docText;
	}

	public String getDocId() {
		return docId;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public Set<String> getTerms() {
		return terms;
	}

	public void setTerms(Set<String> terms) {
		this.terms = terms;
	}

	public Set<String> getTypes() {
		return types;
	}

	public void setTypes(Set<String> types) {
		this.types = types;
	}
}
