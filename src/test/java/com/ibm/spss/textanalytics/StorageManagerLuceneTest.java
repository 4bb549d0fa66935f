/*
 * Checks how StorageManagerLucene guards its storage path and detects Lucene indexes on disk,
 * using a JUnit temporary folder as the repository. One test writes a triple through
 * TripleStoreWriterLucene so that a real index directory exists to probe, and the other pins the
 * directory names of three frequency indexes.
 */
package com.ibm.spss.textanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.spss.textanalytics.triplestore.TripleStoreWriterLucene;

public class StorageManagerLuceneTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void validatesPathAndProbesIndexes() throws Exception {
		String repo = tmp.getRoot().getPath();
		StorageManagerLucene storage = new StorageManagerLucene();
		try {
			// This path lies under the temporary root but was never created, so setStoragePath
			// must throw StorageException and leave isStoragePathValid false.
			storage.setStoragePath(new File(repo, "absent").getPath());
			fail("a missing path is refused");
		} catch (StorageException e) {
			assertFalse(storage.isStoragePathValid());
		}
		storage.setStoragePath(repo);
		assertTrue(storage.isStoragePathValid());

		// Opening, writing one triple and closing all come before the probe, because indexExists
		// is expected to be true only for a directory that holds an index.
		TripleStoreWriterLucene writer = new TripleStoreWriterLucene(repo);
		writer.open();
		writer.write("apple", "isA", "fruit");
		writer.close();
		assertTrue(StorageManagerLucene.indexExists(repo, StorageManagerLucene.TRIPLE_STORE_INDEX.DIR_NAME));
		// Both an existing but empty directory and an absent one must read as no index.
		assertTrue(tmp.newFolder("notAnIndex").isDirectory());
		assertFalse(StorageManagerLucene.indexExists(repo, "notAnIndex"));
		assertFalse(StorageManagerLucene.indexExists(repo, "nothing"));
	}

	@Test
	public void eachFrequencyIndexHasItsOwnDirectory() {
		assertEquals("leadtermpattern_nbDoc", StorageManagerLucene.LEADTERMPATTERN_NBDOC_INDEX.DIR_NAME);
		assertEquals("typepattern_nbOcc", StorageManagerLucene.TYPEPATTERN_NBOCC_INDEX.DIR_NAME);
		assertEquals("leadterm_nbDoc", StorageManagerLucene.LEADTERM_NBDOC_INDEX.DIR_NAME);
	}
}
