/*
 * Reads a triple store kept as a Lucene index in a subdirectory of the storage path, where each
 * document holds one triple in the stored fields subj, pred and obj. open or ensureOpen must run
 * first, because it sets the reader, the merged field view and the searcher that the other methods
 * share. close drops the reader, so a later ensureOpen opens it again. getSubjects, getPredicates
 * and getObjects() stream the distinct values of one field that still belong to live triples.
 * getObjects(subject, predicate) runs an exact two-term search and loads the obj value of each
 * hit.
 */
package com.ibm.spss.textanalytics.triplestore;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.lucene.TermsEnumWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class TripleStoreReaderLucene extends StorageManagerLucene{
	/**
	 * Null means closed; isOpen and ensureOpen test only this field.
	 */
	private IndexReader reader = null;
	private Fields indexFields;
	private IndexSearcher indexSearcher;
	/**
	 * Subdirectory under the storage path that holds the index; the two-argument constructor
	 * replaces it.
	 */
	private String dirname = "tripleStore";	
	
	public TripleStoreReaderLucene(String storagePath) throws StorageException {
		super();
		super.setStoragePath(storagePath);
	}

	public TripleStoreReaderLucene(String storagePath, String dirname) throws StorageException {
		this(storagePath);
		this.dirname = dirname;
	}
	public void open() throws StorageException {
		// The path is the storage path, the platform separator, then dirname, for example
		// base/tripleStore.
		File dirPath = new File(this.getStoragePath() + File.separatorChar + this.dirname);
		try {
			Directory dir = FSDirectory.open(dirPath);
			reader = DirectoryReader.open(dir);
			// On an index with no fields at all this view is null, and getFieldValues treats that
			// as a field with no values.
			indexFields = MultiFields.getFields(reader);
			if (reader != null) indexSearcher = new IndexSearcher(reader);
		} catch (IOException ioe) {
			throw new StorageException(ioe.getMessage() + " " + dirPath);
		}
	}

	public IndexReader getIndexReader() {
		return reader;
	}

	public boolean isOpen() {
		return reader != null;
	}

	public void ensureOpen() throws StorageException {
		if (reader == null) {
			open();
		}
	}

	/**
	 * number of triples
	 */
	public int getNbTriples() {
		// numDocs counts only live documents, so deleted triples are excluded; the store must be
		// open or reader is null here.
		return reader.numDocs();
	}

	/**
	 * Close the IndexReader
	 *
	 */
	public void close() throws StorageException {
		try {
			if (reader != null) reader.close();
			// Reset so that isOpen reports false and ensureOpen reopens the index.
			reader = null;
		} catch (IOException ioe) {
			throw new StorageException("error while closing category");
		}
	}
 
	public Iterator<String> getObjects() throws StorageException {
		return getFieldValues("obj");
	}
	
	public Iterator<String> getSubjects() throws StorageException {
		return getFieldValues("subj");
	}
	
	public Iterator<String> getPredicates() throws StorageException {
		return getFieldValues("pred");
	}
	
	/**
	 * Yields each distinct indexed value of the live triples once, in term order, not once per
	 * triple.
	 */
	private Iterator<String> getFieldValues(String fieldName) throws StorageException {
	    TermsEnum termsEnum;
	    try {
	      // An empty store has no fields and an absent field no terms: both give no values.
	      Terms terms = (indexFields == null) ? null : indexFields.terms(fieldName);
	      // Null when the index has no deletions; docs(null, ...) then visits every document, so
	      // every term is accepted.
	      final Bits liveDocs = MultiFields.getLiveDocs(reader);
	      // Passing false for startWithSeek makes the filter walk the term dictionary from its
	      // first term instead of seeking.
	      termsEnum = (terms == null) ? null : new FilteredTermsEnum(terms.iterator(null), false) {
	        @Override
	        protected AcceptStatus accept(BytesRef term) throws IOException {
	          // The term dictionary keeps the terms of deleted triples until they are merged away.
	          return (docs(liveDocs, null, DocsEnum.FLAG_NONE).nextDoc() != DocIdSetIterator.NO_MORE_DOCS) ? AcceptStatus.YES : AcceptStatus.NO;
	        }
	      };
	    } catch (IOException e) {
	      throw new StorageException(e.getMessage());
	    } 
	    return new TermsEnumWrapper(termsEnum);
	}
	
	/**
	 * Both the subject and the predicate must match exactly, as whole untokenized terms, the way
	 * the writer stores them.
	 */
	public List<String> getObjects(String subject, String predicate) throws StorageException {
		List<String> trgTerms = Collections.emptyList();
		try {
	    	BooleanQuery bq = new BooleanQuery();
	    	Term srcTermTerm = new Term("subj",subject);
	    	bq.add(new TermQuery(srcTermTerm), BooleanClause.Occur.MUST);
	    	Term linkTypeTerm = new Term("pred",predicate);
	    	bq.add(new TermQuery(linkTypeTerm), BooleanClause.Occur.MUST);
	    	// The very large hit count asks for every match in one call rather than paging.
	    	TopDocs topDocs = indexSearcher.search(bq, 1000000000);
	    	// With no hits this returns the shared immutable empty list, so callers must not add
	    	// to it.
	    	if (topDocs.totalHits <= 0) return trgTerms;
	    	ScoreDoc[] scoreDocs = topDocs.scoreDocs;
	    	// Sized to the number of hits, so one object value is added per matching triple and
	    	// duplicate objects are kept.
	    	trgTerms = new ArrayList<String>(scoreDocs.length);
	    	for (int i = 0; i < scoreDocs.length; i++) {
	    		ScoreDoc sd = scoreDocs[i];
	    		Document d = reader.document(sd.doc);
	    		// Reads the stored obj value of the hit, which is why the writer stores each
	    		// field.
	    		String trgField = d.get("obj");
	    		trgTerms.add(trgField);
	    	}
			return trgTerms;
		} catch (IOException ioe) {
			throw new StorageException("error ... ");
		}
	}	
}
