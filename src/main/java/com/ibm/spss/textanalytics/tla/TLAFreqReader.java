package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageManagerLucene.FREQ_INDEX;
import com.ibm.spss.textanalytics.TLAInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;

/**
 * Reads a frequency holder of text link patterns: one stored document per pattern, with the term
 * pattern (absent for type patterns), the type pattern, nbDoc (int) and nbOcc (long), written in
 * descending order of the holder's count (nbDoc for the _nbDoc holders, nbOcc for the others).
 * A holder that does not exist reads as empty.
 */
public class TLAFreqReader {
	private final StorageManagerLucene parent;
	private final String indexDirName;
	private DirectoryReader reader = null;

	public TLAFreqReader(StorageManagerLucene parent, String indexDirName) {
		this.parent = parent;
		this.indexDirName = indexDirName;
	}

	/**
	 * Opens the holder if it exists under the parent's storage path.
	 */
	public void open() throws StorageException {
		if (!StorageManagerLucene.indexExists(parent.getStoragePath(), indexDirName)) {
			return;
		}
		try {
			reader = DirectoryReader.open(FSDirectory.open(new File(parent.getStoragePath(), indexDirName)));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void close() throws StorageException {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				throw new StorageException(e);
			}
			reader = null;
		}
	}

	/**
	 * @return the patterns in the holder's order, that is by descending count
	 */
	public Iterator<TLAInfo> getTLAInfosByFreq() throws StorageException {
		if (reader == null) {
			return Collections.<TLAInfo> emptyList().iterator();
		}
		final DirectoryReader holder = reader;
		return new Iterator<TLAInfo>() {
			int docId = 0;

			@Override
			public boolean hasNext() {
				return docId < holder.maxDoc();
			}

			@Override
			public TLAInfo next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				try {
					Document doc = holder.document(docId++);
					String typePattern = doc.get(FREQ_INDEX.TYPE_FIELD);
					TLAInfo tlaInfo = new TLAInfo(doc.get(FREQ_INDEX.TERM_FIELD), typePattern, doc.getField(FREQ_INDEX.NBDOC_FIELD).numericValue().intValue(),
							doc.getField(FREQ_INDEX.NBOCC_FIELD).numericValue().longValue());
					tlaInfo.addTermsFromTermPattern(tlaInfo.getTermPattern());
					tlaInfo.addTypesFromTypePattern(typePattern);
					return tlaInfo;
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
