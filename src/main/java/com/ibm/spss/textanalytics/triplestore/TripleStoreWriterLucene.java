/*
 * Writes triples into a Lucene index in a subdirectory of the storage path, one document per
 * triple, with the untokenized stored fields subj, pred and obj that the reader side queries.
 * open, open(boolean) or openForAppend must come first, because every other method uses the writer
 * it creates. write and delete stage changes that commit makes visible to newly opened readers,
 * and deleteAll commits at once.
 */
package com.ibm.spss.textanalytics.triplestore;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class TripleStoreWriterLucene extends StorageManagerLucene {
	private static final Logger log = Logger.getLogger(TripleStoreWriterLucene.class);
	private Analyzer analyzer;
	private IndexWriter writer = null;
	/**
	 * Subdirectory under the storage path that holds the index; must match the name the reader
	 * opens.
	 */
	private String dirname = "tripleStore";
	
	/**
	 * delete all the content of the store
	 */
	
	public void deleteAll() throws StorageException {
		try {
			writer.deleteAll(); 
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}		
	}

	public TripleStoreWriterLucene(String storagePath) throws
			StorageException {
		super();
		super.setStoragePath(storagePath);
	}
	
	public TripleStoreWriterLucene(String storagePath, String dirName) throws
	StorageException {
		this(storagePath);
		this.dirname = dirName;
	}

	/**
	 * @param append true to append to an existing index, false to create a new one
	 */
	public void open(boolean append) throws StorageException {
		try {
			File dirPath = new File(getStoragePath() + File.separatorChar + this.dirname);
			Directory dir = FSDirectory.open(dirPath);
			// The analyzer does not touch these fields, because StringField values are indexed as
			// one term each.
			analyzer = new StandardAnalyzer(LUCENE_VERSION);
			IndexWriterConfig iwc = new	IndexWriterConfig(LUCENE_VERSION, analyzer);
			// CREATE replaces any index already in the directory, while CREATE_OR_APPEND keeps its
			// triples and creates the index if none exists.
			iwc.setOpenMode(append ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE);
			writer = new IndexWriter(dir, iwc);
		} catch (IOException ioe) {
			throw new StorageException("Storage exception: " + ioe);
		}
	}

	/**
	 * Without an argument the store is recreated, which discards existing triples.
	 */
	public void open() throws StorageException {
		open(false);
	}
	
	/**
	 * commit changes
	 * @throws StorageException
	 */
	
	public void commit() throws StorageException {
		try {
 				writer.commit();
		} catch (IOException ioe) {
			throw new StorageException("Storage exception: " + ioe);
		}		
	}
	
	public void openForAppend() throws StorageException {
		open(true);
	}

	/**
	 * The writer field is not reset, so after close the other methods still use the closed writer.
	 */
	public void close()  throws StorageException {
		if (writer != null) {
			try {
 				writer.close();
			} catch (IOException ioe) {
				throw new StorageException("Unable to close store:" + ioe);
			}
		}
	}

	/**
	 * Nothing checks for duplicates: writing the same triple twice stores two documents, and the
	 * reader then returns its object twice.
	 */
	public void write(String subject, String predicate, String object) throws StorageException {
		Document doc = new Document();
		doc.add(new StringField("subj", subject, Field.Store.YES));
		doc.add(new StringField("pred", predicate, Field.Store.YES));
		doc.add(new StringField("obj", object, Field.Store.YES));
		try {
			writer.addDocument(doc);
		} catch (IOException ioe) {
			throw new StorageException("Unable to write:" + ioe);
		}		
	}
	
	/**
	 * Removes every document whose three fields all match exactly, including duplicates; the
	 * removal shows in readers only after a commit.
	 */
	public void delete(String subject, String predicate, String object) throws StorageException {
    	BooleanQuery q = new BooleanQuery();
    	q.add(new TermQuery(new Term("subj", subject)), BooleanClause.Occur.MUST);
    	q.add(new TermQuery(new Term("pred", predicate)), BooleanClause.Occur.MUST);
    	q.add(new TermQuery(new Term("obj", object)), BooleanClause.Occur.MUST);
    	try {
			writer.deleteDocuments(q);
		} catch (IOException e) {
			throw new StorageException("Unable to delete:" + e);
		}
	}
	

	public static void main(String[] args) {
	}

}
