/*
 * Writes the documentFlag index that DocFlagReaderLucene reads, one Lucene document per flag, each
 * holding stored, untokenized docId and docFlag fields. open must be called before deleteAll,
 * write, writeFlags or updateFlag, because they all use the shared writer. Added or deleted
 * documents become visible only to readers opened after commit or close.
 */
package com.ibm.spss.textanalytics.docflag;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class DocFlagWriterLucene extends StorageManagerLucene {

	private Analyzer analyzer;
	
	private IndexWriter writer = null;
	
	private String dirname = "documentFlag";

	public DocFlagWriterLucene(String storagePath) throws StorageException {
		setStoragePath(storagePath);
	}

	public void deleteAll() throws StorageException {
		
		try {
			// deleteAll commits at once, unlike writeFlags, whose deletion waits for commit or
			// close.
			writer.deleteAll();
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	
	public void open(boolean append) throws StorageException {

		try {
			File dirPath = new File(getStoragePath() + File.separatorChar + dirname);
			Directory dir = FSDirectory.open(dirPath);
			// StringField values bypass the analyzer, so ids and flags are indexed exactly as
			// given.
			analyzer = new StandardAnalyzer(StorageManagerLucene.LUCENE_VERSION);
			IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, analyzer);

			// CREATE drops any existing flags on open, while CREATE_OR_APPEND keeps them or makes
			// a new index if none exists.
			iwc.setOpenMode(append ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE);
			writer = new IndexWriter(dir, iwc);

		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}

	}

	public void open() throws StorageException {

		open(true);
	}

	public void commit() throws StorageException {
		try {
			writer.commit();
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	public void openForAppend() throws StorageException {

		open(true);
	}

	public void close() throws StorageException {
		
		if (writer != null) {
			try {
				// close commits pending changes and releases the index write lock.
				writer.close();

			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		}
	}

	/**
	 * Adds a document without removing earlier documents for the same id, so flagging an id twice
	 * leaves two documents; updateFlag is the form that replaces.
	 */
	public void write(String docId, String docFlag) throws StorageException { 

		Document doc = new Document();
		doc.add(new StringField("docId", docId, Field.Store.YES));
		doc.add(new StringField("docFlag", docFlag, Field.Store.YES));

		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
	}
	
	public void writeFlags(Set<String> completeFlagDocIds, Set<String> importantFlagDocIds) throws StorageException {
		
		// The deletion and the flags written below are not committed until commit or
		// close. An id in both sets gets two documents.
		try {
			writer.deleteAll();
		} catch (IOException e) {
			throw new StorageException(e);
		}
		
		for (String docId : completeFlagDocIds) {
			write(docId, DocFlagAPI.DocFlags.COMPLETE.toString());
		}
		
		for (String docId : importantFlagDocIds) {
			write(docId, DocFlagAPI.DocFlags.IMPORTANT.toString());
		}
	}
	
	public void updateFlag(String taDocId, String newFlag) throws StorageException {
		
		Document replacementDoc = new Document();
		replacementDoc.add(new StringField("docId", taDocId, Field.Store.YES));
		replacementDoc.add(new StringField("docFlag", newFlag, Field.Store.YES));

		try {
			// Deletes every document whose docId term equals taDocId, then adds the replacement.
			// For example, "41" flagged COMPLETE and then updated to IMPORTANT leaves one
			// IMPORTANT document, and an id with no document is simply added.
			writer.updateDocument(new Term("docId", taDocId), replacementDoc);
		} catch (IOException e) {
			throw new StorageException("Unable to update:" + e);
		}
	}
}
