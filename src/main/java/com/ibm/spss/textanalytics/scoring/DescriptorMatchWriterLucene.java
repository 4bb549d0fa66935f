package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A category descriptor matches store. This class provides a descriptor lookup
 * mechanism that provides a list of documents where a descriptor occurs.
 * 
 */
public class DescriptorMatchWriterLucene extends StorageManagerLucene {
	public static char LIST_SEPARATOR_CHAR = ',';
	private Analyzer analyzer;
	private ListAnalyzer docIdsAnalyser;
	private IndexWriter writer = null;
	private String dirname = "descriptorMatch";
	/**
	 * Term vectors are required because DescriptorMatchReaderLucene recovers each document ID list
	 * through getTermVector, not from the stored value.
	 */
	private static FieldType termVectorFieldType = new FieldType();
	static {
		termVectorFieldType.setIndexed(true);
		termVectorFieldType.setStored(true);
		termVectorFieldType.setTokenized(true);
		termVectorFieldType.setStoreTermVectors(true);
	}

	/**
	 * Creates a descriptor match writer, using the given storage repository
	 * and a default directory name (same for writer and reader).
	 * 
	 * @param storagePath
	 *            : the path to the storage repository
	 * @throws StorageException
	 *             if the descriptor match repository cannot be created under
	 *             the given storage path
	 */
	public DescriptorMatchWriterLucene(String storagePath) throws StorageException {
		super();
		setStoragePath(storagePath);
	}

	/**
	 * Open the index writer, by creating the index. Overwrites any previous
	 * index
	 * 
	 * @throws StorageException
	 *             if an I/O error occurs
	 */
	public void open() throws StorageException {
		open(IndexWriterConfig.OpenMode.CREATE);
	}

	/**
	 * Open descriptor match writer.
	 * 
	 * @param openMode
	 *            : append or create
	 * @throws StorageException
	 *             if an I/O error occurs
	 */
	public void open(IndexWriterConfig.OpenMode openMode) throws StorageException {
		try {
			File dirPath = new File(getStoragePath() + File.separatorChar + dirname);
			Directory dir = FSDirectory.open(dirPath);

			// makeDocument hands each ID list to this single analyzer. Each document must
			// therefore be added right after its own makeDocument call, before the next one
			// replaces the values.
			docIdsAnalyser = new ListAnalyzer();
			Map<String, Analyzer> analyzerPerField = new HashMap<String, Analyzer>();
			// KeywordAnalyzer indexes the whole descriptor as one term, which the reader's
			// seekExact relies on. The wrapper also uses KeywordAnalyzer for any other field.
			analyzerPerField.put("desc", new KeywordAnalyzer());
			analyzerPerField.put("docIds", docIdsAnalyser);
			PerFieldAnalyzerWrapper aWrapper = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);
			IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, aWrapper);
			// CREATE replaces any existing index. APPEND requires one to exist already.
			iwc.setOpenMode(openMode);
			writer = new IndexWriter(dir, iwc);

		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	/**
	 * Commit changes made by this IndexWriter to the index It is important to
	 * call this method before the index is being reopened for reading or
	 * appended to for changes to be effective.
	 * 
	 * @throws StorageException
	 *             if an I/O error occurs
	 */
	public void commit() throws StorageException {
		try {
			writer.commit();
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	/**
	 * Open the index writer, by opening an existing index. Data will be
	 * appended.
	 * 
	 * @throws StorageException
	 *             if there is a low-level I/O error, e.g if the given storage
	 *             repository does not exist
	 */
	public void openForAppend() throws StorageException {
		open(IndexWriterConfig.OpenMode.APPEND);

	}

	/**
	 * Close the descriptor match store writer. This method will throw a
	 * StorageException if Lucene reports any problem closing the Lucene index
	 * writer.
	 * 
	 * @throws StorageException
	 *             Lucene error (Unable to close store)
	 */
	public void close() throws StorageException {
		if (writer != null) {
			try {
				// commits all changes to an index, waits for pending merges to
				// complete,
				// and close all associated files
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		}
	}

	/**
	 * Write a descriptor and the IDs of the documents it matches to the Lucene index
	 * 
	 * @param descriptor
	 *            : the descriptor
	 * @param matchedDocIds
	 *            : IDs of the documents matched by the descriptor
	 * @throws StorageException
	 *             if there is an I/O error writing to Lucene
	 */
	public void writeDesc(String descriptor, Collection<String> matchedDocIds) throws StorageException {
		// This always adds a document. Writing the same descriptor twice leaves two documents, and
		// the reader concatenates their ID lists.
		Document doc = makeDocument(descriptor, matchedDocIds);
		try {
			// The writer must have been opened first.
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}

	}

	/**
	 * Build the Lucene document holding a descriptor and its matched document IDs.
	 * 
	 * @param descriptor
	 *            : the descriptor
	 * @param matchedDocIds
	 *            : IDs of the documents matched by the descriptor
	 * @return the Lucene document
	 */
	private Document makeDocument(String descriptor, Collection<String> matchedDocIds) {

		Document doc = new Document();
		doc.add(new StringField("desc", descriptor, Field.Store.YES));
		// The field text stays empty. The indexed IDs come only from the analyzer's value list, so
		// the stored "docIds" value never holds them.
		String matchedDocIdsList = "";

		// The document IDs are tokenized by the ListAnalyzer from the values
		// set below, not from the field value, since TA document IDs can
		// contain spaces and would be split by standard analyzers.
		docIdsAnalyser.setValues(matchedDocIds);
		doc.add(new Field("docIds", matchedDocIdsList, termVectorFieldType));

		return doc;
	}

	/**
	 * Store the matched document IDs of a descriptor, replacing any previous
	 * entry for that descriptor.
	 * 
	 * @param descriptor
	 *            : descriptor to update
	 * @param matchedDocIds
	 *            : IDs of the documents matched by the descriptor
	 * @throws StorageException
	 *             if there is any I/O error writing to Lucene
	 */
	public void updateDesc(String descriptor, Set<String> matchedDocIds) throws StorageException {
		Document doc = makeDocument(descriptor, matchedDocIds);
		try {
			// This deletes every document whose "desc" term equals the descriptor, then adds the
			// new one. Repeated updates therefore keep a single entry per descriptor.
			writer.updateDocument(new Term("desc", descriptor), doc);
		} catch (IOException e) {
			throw new StorageException("Unable to update:" + e);
		}
	}
}
