/*
 * Writes a tab-separated link file and imports it with LinkBuilderAPI_Lucene into the
 * sorted_cooc_link index of a temporary repository. The test checks which lines become documents,
 * then that a failing import leaves the index as it was.
 */
package com.ibm.spss.textanalytics.linkbuilder.api;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.fail;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuilderException;

/**
 * Job: import a link file into a link index.
 */
public class LinkBuilderAPIJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void importsGoodLinesAndSkipsBadOnes() throws Exception {
		File links = folder.newFile("links.txt");
		Files.write(links.toPath(), Arrays.asList("music\tUnknown\tHAS_COOC\t120\t5\tguitar\tUnknown", "music\tUnknown\tHAS_NOTHING\t1\t1\tpiano\tUnknown",
				"music\tUnknown\tHAS_COOC\t99", "café\tUnknown\tHAS_SPE\t90\t-1\tcafé crème\tFood"), Charset.forName("UTF-8"));
		String repository = folder.getRoot().getPath();

		// The return value is 0 even though two lines were skipped.
		assertEquals(0, new LinkBuilderAPI_Lucene().importLinks(repository, links.getPath(), "\\t", "sorted_cooc_link"));

		DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(repository, "sorted_cooc_link")));
		assertEquals(2, reader.numDocs());
		// Document 1 is the fourth file line, so documents keep file order.
		Document doc = reader.document(1);
		assertEquals("café", doc.get("src"));
		assertEquals("HAS_SPE", doc.get("lt"));
		assertEquals("-1", doc.get("nbl"));
		assertEquals("Food", doc.get("trgtype"));
		reader.close();

		// a missing link file leaves the index as it was
		try {
			new LinkBuilderAPI_Lucene().importLinks(repository, new File(folder.getRoot(), "missing.txt").getPath(), "\\t", "sorted_cooc_link");
			fail();
		} catch (LinkBuilderException expected) {
		}
		// Still 2 documents after the failed import.
		reader = DirectoryReader.open(FSDirectory.open(new File(repository, "sorted_cooc_link")));
		assertEquals(2, reader.numDocs());
		reader.close();
	}
}
