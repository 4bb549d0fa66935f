/*
 * Builds a repository from four documents whose bracketed [word|Type] spans are concepts. It runs
 * CoocBuilder_MR.map and reads back the sorted_cooc_link Lucene index to check which co-occurrence
 * links are written and their values. A second test checks where the paragraph break iterator puts
 * its boundaries.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import static org.junit.Assert.assertEquals;

import com.ibm.spss.textanalytics.example.ExtractionExample;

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
import com.ibm.spss.textanalytics.ExtendedBreakIterator;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Job: build the co-occurrence links of a repository, by sentence.
 */
public class CoocBuilderJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void linksTermsOfTheSameSentenceByDescendingValue() throws Exception {
		File docs = folder.newFile("docs.txt");
		// sentences holding pizza 5, staff 3, service 2; pizza+staff 2, pizza+service 2 (service
		// twice in one sentence counts once), staff+service 0
		Files.write(docs.toPath(), Arrays.asList("1\tThe [pizza|Food] was cold. The [staff|Unknown] was rude.",
				"2\tThe [pizza|Food] and the [staff|Unknown] were great.", "3\t[Pizza|Food] and [staff|Unknown] again. Nice [service|Unknown] with [pizza|Food].",
				"4\t[Service|Unknown] and [pizza|Food] and [service|Unknown]."), Charset.forName("UTF-8"));
		String repository = folder.newFolder("repository").getPath();
		ExtractionExample.buildRepository(docs.getPath(), repository);

		new CoocBuilder_MR(repository).map();

		// The staff and service pair shares no sentence, so only the two pairs sharing 2 sentences
		// become documents.
		DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(repository, "sorted_cooc_link")));
		// Documents come in descending link value: 400 before 267. Since 4000/15 = 266.7 shows as
		// "267", the value is rounded rather than truncated.
		assertEquals(2, reader.numDocs());
		assertLink(reader.document(0), "pizza", "Food", "400", "2", "service", "Unknown"); // 1000*2*2/(5*2)
		assertLink(reader.document(1), "pizza", "Food", "267", "2", "staff", "Unknown"); // 1000*2*2/(5*3)
		reader.close();
	}

	/**
	 * Compares src, srctype, lv, nbl, trg and trgtype in that order, and every link must be of
	 * type HAS_COOC.
	 */
	private static void assertLink(Document doc, String... fields) {
		assertEquals(Arrays.asList(fields),
				Arrays.asList(doc.get("src"), doc.get("srctype"), doc.get("lv"), doc.get("nbl"), doc.get("trg"), doc.get("trgtype")));
		assertEquals("HAS_COOC", doc.get("lt"));
	}

	@Test
	public void paragraphBoundariesFollowEveryLineBreak() {
		BreakIterator paragraphs = ExtendedBreakIterator.getParagraphInstance();
		// CRLF counts as one break, and CR or LF alone each end a paragraph. So "ab\r\n" ends at
		// 4, "cd\r" at 7, "ef\n" at 10, and the text ends at 12.
		paragraphs.setText("ab\r\ncd\ref\ngh");
		List<Integer> boundaries = new ArrayList<Integer>();
		for (int b = paragraphs.first(); b != BreakIterator.DONE; b = paragraphs.next()) {
			boundaries.add(b);
		}
		assertEquals(Arrays.asList(0, 4, 7, 10, 12), boundaries);
	}
}
