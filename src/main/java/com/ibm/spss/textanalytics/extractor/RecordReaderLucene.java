package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

/**
 * Reads the documents stored in the leadterm index of an extraction repository, in document order:
 * id is the user document id (the TA document id when there is none), text the stored content.
 */
public class RecordReaderLucene implements RecordReader {
	private static final Logger logger = Logger.getLogger(RecordReaderLucene.class);

	private DirectoryReader reader;
	private Bits liveDocs;
	private int docId;

	/**
	 * Opens the repository; a failure is logged and leaves the reader empty.
	 */
	public RecordReaderLucene(String repository) {
		try {
			init(repository, null);
		} catch (IOException e) {
			logger.error("cannot read the documents of " + repository, e);
		}
	}

	/**
	 * @param inputPath the repository
	 * @param encoding not used: the index holds the text
	 */
	@Override
	public void init(String inputPath, String encoding) throws IOException {
		close();
		reader = DirectoryReader.open(FSDirectory.open(new File(inputPath, StorageManagerLucene.LEADTERM_INDEX.DIR_NAME)));
		liveDocs = MultiFields.getLiveDocs(reader);
		docId = 0;
	}

	@Override
	public Record getNextRecord() {
		if (reader == null) {
			return null;
		}
		while (docId < reader.maxDoc() && liveDocs != null && !liveDocs.get(docId)) {
			docId++;
		}
		if (docId >= reader.maxDoc()) {
			return null;
		}
		try {
			Document doc = reader.document(docId++);
			String id = doc.get(StorageManagerLucene.LEADTERM_INDEX.USERDOCID_FIELD);
			if (id == null || id.isEmpty()) {
				id = doc.get(StorageManagerLucene.LEADTERM_INDEX.DOCID_FIELD);
			}
			return new Record(id, doc.get(StorageManagerLucene.LEADTERM_INDEX.CONTENT_FIELD));
		} catch (IOException e) {
			logger.error("cannot read document " + (docId - 1), e);
			return null;
		}
	}

	@Override
	public int getNbRecords() {
		return (reader == null) ? 0 : reader.numDocs();
	}

	@Override
	public void close() {
		if (reader == null) {
			return;
		}
		try {
			reader.close();
		} catch (IOException e) {
			logger.error("cannot close the documents reader", e);
		}
		reader = null;
	}
}
