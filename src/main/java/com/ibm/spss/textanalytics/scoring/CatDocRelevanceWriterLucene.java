package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Relevance class writer. It stores the relevance class of a (category, taDocId) pair into the same Lucene index.
 * 
 * 
 */
public class CatDocRelevanceWriterLucene extends StorageManagerLucene {

	private Analyzer analyzer;
	private IndexWriter writer = null;
	/**
	 * This default must match the name CatDocRelevanceReaderLucene reads from. The reader has no
	 * way to take a custom directory.
	 */
	private String dirname = "catDocRelevance";
	/**
	 * Both the writer and the reader build the lookup key with this separator. Changing it leaves
	 * existing keys unreachable by the reader.
	 */
	public static final String CAT_ID_DOC_ID_KEY_SEPARATOR = "__";

	/**
	 * Creates a category relevance writer, with a default directory name.
	 * 
	 * @param storagePath
	 *            : the path to the storage repository where to store the
	 *            relevance classes
	 * @throws StorageException
	 *             if the category relevance repository cannot be created under
	 *             the given storage path
	 *             
	 */
	public CatDocRelevanceWriterLucene(String storagePath) throws StorageException {
		super();
		setStoragePath(storagePath);
	}

	/**
	 * Creates a category relevance writer with a custom directory name.
	 * 
	 * @param storagePath
	 *            : the path to the storage repository where to store the
	 *            relevance classes
	 * @param dirname
	 *            : the Lucene index directory name, e.g. "catRelevance_01" if
	 *            several relevance sets are to be created in the same storage
	 *            repository.
	 * @throws StorageException
	 *             if the category relevance repository cannot be created under
	 *             the given storage path
	 */
	public CatDocRelevanceWriterLucene(String storagePath, String dirname) throws StorageException {
		super();
		setStoragePath(storagePath);
		// A custom directory name is not seen by CatDocRelevanceReaderLucene, which always opens
		// "catDocRelevance".
		this.dirname = dirname;
	}

	/**
	 * Open category relevance writer with the given open mode.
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
			// The analyzer has no effect on the two fields written here. Both are StringField
			// values, indexed as single untokenized terms.
			analyzer = new StandardAnalyzer(StorageManagerLucene.LUCENE_VERSION);
			IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, analyzer);
			// CREATE discards any index already in the directory. APPEND requires an existing
			// index there.
			iwc.setOpenMode(openMode);
			writer = new IndexWriter(dir, iwc);
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	/**
	 * Open the index writer, by creating a index. Overwrites any previous index
	 * 
	 * @throws StorageException
	 *             if an I/O error occurs
	 */
	public void open() throws StorageException {
		open(IndexWriterConfig.OpenMode.CREATE);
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
			// open or openForAppend must be called first, because writer is null until then.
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
	 *             if there is a low-level I/O error
	 */
	public void openForAppend() throws StorageException {
		open(IndexWriterConfig.OpenMode.APPEND);

	}

	/**
	 * Close the relevance class store writer. This method will throw a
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
	 * Delete all data from the index This method will throw a StorageException
	 * if Lucene reports any problem
	 * 
	 * @throws StorageException
	 *             Lucene error.
	 */
	public void deleteAll() throws StorageException {
		try {
			// The deletion is committed at once, so readers opened afterwards see an empty index
			// even before close.
			writer.deleteAll();
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Write the relevance class of a (category, document) pair to the Lucene index
	 * 
	 * @param catId
	 *            : category ID
	 * @param tadocId
	 *            : TA document ID
	 * @param relevance
	 *            : relevance class of the pair
	 * 
	 * @throws StorageException
	 *             if an I/O error occurs
	 */
	public void write(String catId, String tadocId, String relevance) throws StorageException {

		String catIdDocIdKey = catId + CatDocRelevanceWriterLucene.CAT_ID_DOC_ID_KEY_SEPARATOR + tadocId;
		Document doc = new Document();
		// The key is indexed as one exact term so that the reader can find it with seekExact.
		doc.add(new StringField("catIdDocId", catIdDocIdKey, Field.Store.YES));
		doc.add(new StringField("relevance", relevance, Field.Store.YES));
		try {
			// Writing the same pair again adds a second document rather than replacing the first
			// one. The reader returns only one of them.
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
	}

}
