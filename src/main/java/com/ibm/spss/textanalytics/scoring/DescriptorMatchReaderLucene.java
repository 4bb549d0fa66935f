package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * A descriptor match reader. Reads the list of document IDs matched by a
 * given descriptor.
 * 
 * 
 */
public class DescriptorMatchReaderLucene extends StorageManagerLucene {

	private IndexReader reader = null;
	private Fields indexFields;
	/**
	 * This must match the default dirname of DescriptorMatchWriterLucene.
	 */
	private String dirname = "descriptorMatch";
	private IndexSearcher indexSearcher;

	/**
	 * Create handle to given storage repository.
	 * 
	 * @param storagePath
	 *            : the storage repository
	 * @throws StorageException
	 *             if error with Lucene while creating handle to repository
	 */
	public DescriptorMatchReaderLucene(String storagePath) throws StorageException {
		super();
		setStoragePath(storagePath);
	}

	/**
	 * Check if a descriptor match store exists at a given storage repository.
	 * 
	 * @param repository
	 *            : storage repository to check
	 * @return a boolean indicating if the index exists
	 * @throws StorageException
	 *             if Lucene has problem testing index existence
	 */
	public static boolean storeExists(String repository) throws StorageException {
		File dirPath = new File(repository + File.separatorChar + "descriptorMatch");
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
	 * Close the current descriptor match store reader. This method will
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
	 * Opens descriptor match index reader and indexSearcher.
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
			terms = null;
			termsEnum = null;
			liveDocs = null;
			previousDocsEnum = null;
			indexFields = MultiFields.getFields(reader);
			if (reader != null) {
				indexSearcher = new IndexSearcher(reader);
			}
		} catch (IOException e) {
			throw new StorageException("error while opening " + dirPath);
		}
	}

	/**
	 * Retrieves the list of strings it was indexed into a field Works with
	 * ListAnalyzer
	 * 
	 * @param docId
	 *            : internal Lucene document ID
	 * @param fieldName
	 *            : the field to retrieve list for
	 * @return list of strings which were stored in a given document at a given
	 *         field
	 * @throws IOException
	 *             if Lucene reports any problems while reading field
	 */
	private List<String> getMatches(int docId, String fieldName) throws IOException {
		List<String> result = new ArrayList<String>();
		// The writer's field type stores term vectors for "docIds", and each term is one document
		// ID. IDs come back in sorted byte order, not insertion order, and a repeated ID appears
		// only once.
		Terms matches = reader.getTermVector(docId, fieldName);
		if (matches != null) {
			TermsEnum termsEnum = matches.iterator(null);
			BytesRef match;
			while ((match = termsEnum.next()) != null) {
				result.add(match.utf8ToString());
			}
		}
		return result;
	}

	/**
	 * These fields are filled on the first lookup and reused by later calls on the same reader.
	 */
	private Terms terms = null;

	private Bits liveDocs = null;

	private TermsEnum termsEnum = null;

	private DocsEnum previousDocsEnum = null;

	/**
	 * Get the list of documents IDs of documents where a given descriptor
	 * occurs. At this stage, the document IDs are the TA document
	 * IDs at the origin of the Lucene index, not the internal Lucene document
	 * IDs.
	 * 
	 * @param descriptor
	 *            : descriptor to look up, e.g.
	 *            '[Category_1]+'financing_+_billion''
	 * @return list of document IDs where the given descriptor occurs.
	 * @throws StorageException
	 *             if Lucene reports any problems while reading the index
	 */
	public List<String> getDocIdsForDescriptor(String descriptor) throws StorageException {
		List<String> results = new ArrayList<String>();

		try {
			if (indexFields == null) { // empty index
				return results;
			}
			if (terms == null) {
				terms = indexFields.terms("desc");
			}
			if (termsEnum == null) {
				termsEnum = terms.iterator(null);
			}
			// The whole descriptor was indexed as one keyword term. The lookup string must
			// therefore be in exactly the written form, e.g. '[Category_1]+'financing_+_billion''.
			if (termsEnum.seekExact(new BytesRef(descriptor))) {

				if (liveDocs == null) {
					liveDocs = MultiFields.getLiveDocs(reader);
				}
				DocsEnum docsEnum = termsEnum.docs(liveDocs, previousDocsEnum);
				// reuse enumerator on subsequent getDocIdsForDescriptor calls
				previousDocsEnum = docsEnum;

				int docNum = -1;

				// Integer.MAX_VALUE ends the postings. If several documents carry the same
				// descriptor (written with writeDesc rather than updateDesc), their ID lists are
				// concatenated and may repeat IDs.
				while ((docNum = docsEnum.nextDoc()) != Integer.MAX_VALUE) {
					results.addAll(getMatches(docNum, "docIds"));
				}
			}
			return results;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Encapsulate a concept pattern descriptor in brackets, to highlight that
	 * it is a concept pattern, and not an atomic term.
	 * 
	 * @param tl
	 *            : concept pattern to wrap in brackets
	 * @return wrapped concept pattern
	 */
	public static String wrapConceptPatterninBrackets(String tl) {
		// For example, "a+b" becomes "[a+b]".
		return '[' + tl + ']';
	}

	/**
	 * Test if a given concept pattern is wrapped in brackets.
	 * 
	 * @param tl
	 *            : string
	 * @return indicates if wrapped in brackets
	 */
	public static boolean isConceptPatternWrappedInBrackets(String tl) {
		// tl must be non-empty, because charAt(0) throws on an empty string.
		return tl.charAt(0) == '[' && tl.charAt(tl.length() - 1) == ']';
	}

	/**
	 * Replace each "_+_" string in a concept pattern with "+".
	 * 
	 * @param tl
	 *            concept pattern to strip of "_+_" character string
	 * @return stripped concept pattern
	 */
	public static String stripUnderscoresFromTL(String tl) {
		// replaceAll takes a regular expression, hence the escaped plus. For example, "a_+_b"
		// becomes "a+b".
		return tl.replaceAll("_\\+_", "+");
	}

	/**
	 * Replace each "+" character in a concept pattern string with "_+_".
	 * 
	 * @param tl
	 *            a concept pattern
	 * @return the same concept pattern with "_+_" character strings instead of
	 *         "+"
	 */
	public static String addUnderscoresToTL(String tl) {
		// For example, "a+b" becomes "a_+_b". This is the inverse of stripUnderscoresFromTL only
		// when the input contains no "_+_" already; "a_+_b" would become "a__+__b".
		return tl.replaceAll("\\+", "_+_");
	}

}
