package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * A relevance class reader. Reads the relevance class that was earlier computed
 * for a (category,taDocId) pair.
 * 
 */
public class CatDocRelevanceReaderLucene extends StorageManagerLucene {
	private IndexReader reader = null;
	private Fields indexFields;
	private IndexSearcher indexSearcher;
	private String dirname = "catDocRelevance";
	final static Logger logger = Logger.getLogger(CatDocRelevanceReaderLucene.class);

	/**
	 * Create handle to given storage repository.
	 * 
	 * @param storagePath
	 *            : the storage repository
	 * @throws StorageException
	 *             if error with Lucene while creating handle to repository
	 */
	public CatDocRelevanceReaderLucene(String storagePath) throws StorageException {
		super();
		setStoragePath(storagePath);
	}

	/**
	 * Check if a relevance class store exists at a given storage repository.
	 * 
	 * @param repository
	 *            : storage repository to check
	 * @return a boolean indicating if the index exists
	 * @throws StorageException
	 *             if Lucene has problem testing index existence
	 */
	public static boolean storeExists(String repository) throws StorageException {
		// This name must match the default dirname of both the reader and
		// CatDocRelevanceWriterLucene.
		File dirPath = new File(repository + File.separatorChar + "catDocRelevance");
		if (!dirPath.exists()) {
			return false;
		}
		try (Directory directory = FSDirectory.open(dirPath)) {
			return DirectoryReader.indexExists(directory);
		} catch (IOException e) {
			throw new StorageException("error while looking for index at " + dirPath + " : " + e);
		}
	}

	/**
	 * Close the current relevance class store reader. This method will
	 * throw a StorageException if Lucene reports any problem closing the Lucene
	 * index reader.
	 * 
	 * @throws StorageException
	 *             if Lucene error while attempting to close reader
	 */
	public void close() throws StorageException {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
			throw new StorageException("error while closing " + dirname);
		}
	}

	/**
	 * Opens category relevance score index reader and indexSearcher.
	 * 
	 * @throws StorageException
	 *             if Lucene error while attempting to open index reader or
	 *             searcher
	 */
	public void open() throws StorageException {
		File dirPath = new File(getStoragePath() + File.separatorChar + dirname);
		Directory directory;
		try {
			directory = FSDirectory.open(dirPath);
			reader = DirectoryReader.open(directory);
			// If the index has no fields, indexFields is null and getRelevance returns null for
			// every pair.
			indexFields = MultiFields.getFields(reader);
			if (reader != null) {
				indexSearcher = new IndexSearcher(reader);
			}
		} catch (IOException e) {
			throw new StorageException("error while opening " + dirPath);
		}
	}

	/**
	 * Get the relevance class pertaining to a category and document pair.
	 * 
	 * @param catId
	 *            : category ID of the category
	 * @param taDocId
	 *            : TA doc ID of the doc
	 * @return the relevance class, or null if none is stored for the pair
	 * @throws StorageException
	 *             if problems retrieving relevance class from Lucene
	 */
	public String getRelevance(String catId, String taDocId) throws StorageException {
		// The key is built the same way as in the writer. For example, catId "7" and doc "d1" give
		// "7__d1". IDs that themselves contain "__" can produce the same key from different pairs.
		String catIdDocIdKey = catId + CatDocRelevanceWriterLucene.CAT_ID_DOC_ID_KEY_SEPARATOR + taDocId;
		try {
			if (indexFields == null) {
				return null;
			}
			Terms terms = indexFields.terms("catIdDocId");
			if (terms == null) { // No Lucene field for category/document keys
				return null;
			}
			// seekExact needs the exact, untokenized bytes that the writer stored through
			// StringField.
			TermsEnum termsEnum = terms.iterator(null);
			if (!termsEnum.seekExact(new BytesRef(catIdDocIdKey))) {
				return null;
			}

			// Passing the live docs skips deleted documents, so a pair whose only document was
			// deleted yields null.
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			DocsEnum prevDocsEnum = null;
			DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
			// Integer.MAX_VALUE is the end-of-postings marker. Only the first matching document is
			// read, so if a pair was written twice, the lower Lucene doc ID wins.
			int docNum = Integer.MAX_VALUE;
			if ((docNum = docsEnum.nextDoc()) == Integer.MAX_VALUE) {
				return null;
			}
			Document d = reader.document(docNum);
			return d.get("relevance");
		} catch (Exception e) {
			// Every failure, runtime exceptions included, is logged and then rethrown as a
			// StorageException.
			logger.info("getRelevance: " + e.getMessage());
			throw new StorageException(e);
		}
	}

}
