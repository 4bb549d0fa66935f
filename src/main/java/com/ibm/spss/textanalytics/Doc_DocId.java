package com.ibm.spss.textanalytics;

import org.apache.lucene.document.Document;

/**
 * A Lucene document with its Lucene doc number.
 */
public class Doc_DocId {
	public Document doc;
	public int docId;

	public Doc_DocId(Document doc, int docId) {
		this.doc = doc;
		this.docId = docId;
	}
}
