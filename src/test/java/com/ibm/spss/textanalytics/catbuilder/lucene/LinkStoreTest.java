/*
 * Writes small link sets to a Lucene link store under a temporary folder, then reads them back to
 * check paged, filtered and direction-based queries, target term types and cycle detection. Each
 * test keeps the same order: open the writer, write, close it, and only then open a reader on the
 * same repository path (and, for cycles, the same store name "cycles").
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;

import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinkStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void test_writeReadPagedAndFiltered() throws Exception {
		String repository = folder.getRoot().getPath();
		LinkWriterLucene writer = new LinkWriterLucene(repository);
		writer.open();
		writer.write(new LinkInfo("music", LinkType.HAS_COOC, 120, 5, "guitar"));
		writer.write("music", "Unknown", LinkType.HAS_SPE, "music files", "Product");
		writer.write("music", LinkType.HAS_SPE, 10, "music store");
		writer.write("rock", LinkType.HAS_SPE, 95, "music");
		writer.write("rock", LinkType.HAS_GEN, 95, "music");
		writer.close();

		LinkReaderLucene reader = new LinkReaderLucene(repository);
		reader.open();
		GetLinksConfig config = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING);
		config.setSrcTerm("music");
		// With no threshold all three outgoing links of "music" count; the same config is reused
		// below, so the source term carries over when the threshold is added.
		assertEquals(3, reader.getLinksPaged(config, 10, 1).getTotalElem());
		config.setThreshold(90);
		// With the threshold at 90, two of the three links remain, so pages of size 1 give a last
		// page of 2; page 2 holds the link written without a value or count, whose count reads
		// back as -1.
		PagedResult<LinkInfo> links = reader.getLinksPaged(config, 1, 2);
		assertEquals(2, links.getTotalElem());
		assertEquals(2, links.getLastPage());
		assertEquals("music files", links.getList().get(0).getTargetTerm());
		assertEquals(-1, links.getList().get(0).getNbLinks());

		config = new GetLinksConfig(GetLinksConfig.LinkDirection.BOTH);
		config.setSrcTerm("music");
		config.addLinkType(LinkType.HAS_SPE);
		// BOTH with a HAS_SPE filter gives 3: the two outgoing specialization links of "music"
		// plus the incoming one from "rock", while rock's HAS_GEN link is filtered out.
		assertEquals(3, reader.getLinksPaged(config, 10, 1).getTotalElem());

		assertEquals("Product", reader.getTrgTermType("music files"));
		// Three cases: a target written with a type, a term that has no stored type (empty
		// string), and a term never written (null).
		assertEquals("", reader.getTrgTermType("rock"));
		assertNull(reader.getTrgTermType("jazz"));
		reader.close();
	}

	/**
	 * The links of TestLinkReaderLucene.
	 */
	@Test
	public void test_findCycles() throws Exception {
		String repository = folder.getRoot().getPath();
		LinkWriterLucene writer = new LinkWriterLucene(repository, "cycles");
		writer.open();
		String[] links = { "crab apple", "fruit", "fruit", "orange", "apple", "crab apple", "fruit", "apple", "kiwi", "kiwi fruit",
				"kiwi fruit", "kiwi", "xxx", "xxx", "yyy", "yyy" };
		for (int i = 0; i < links.length; i += 2) {
			writer.write(links[i], LinkType.HAS_SPE, -1, links[i + 1]);
		}
		writer.write("orange", LinkType.HAS_GEN, -1, "fruit");
		writer.close();

		LinkReaderLucene reader = new LinkReaderLucene(repository, "cycles");
		reader.open();
		// The HAS_GEN link from orange is not part of the HAS_SPE cycles, and the self-links of
		// xxx and yyy are not listed as cycles but come back from findCycleLocal.
		assertEquals("[[crab apple, fruit, apple], [kiwi, kiwi fruit]]", reader.findCycles(LinkType.HAS_SPE).toString());
		Iterator<LinkInfo> reflexives = reader.findCycleLocal(LinkType.HAS_SPE);
		assertEquals("xxx", reflexives.next().getSourceTerm());
		assertEquals("yyy", reflexives.next().getTargetTerm());
		assertFalse(reflexives.hasNext());
		reader.close();
	}
}
