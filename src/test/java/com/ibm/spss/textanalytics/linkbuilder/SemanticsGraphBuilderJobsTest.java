/*
 * Builds a repository and allows only Unknown-type concepts. It then runs SemanticsGraphBuilder
 * three times into the same Lucene link index, alternately replacing and appending, and checks the
 * link count after each run and some links at the end. The shared context carries the link writer,
 * so every run writes to out/link.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.example.ExtractionExample;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: build the semantic link graph of the concepts of allowed types, replacing or appending.
 */
public class SemanticsGraphBuilderJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void linksConceptsByWordsAndLemmas() throws Exception {
		File docs = folder.newFile("docs.txt");
		Files.write(docs.toPath(), Arrays.asList("1\tThe [food|Unknown], its [food quality|Unknown], the [quality of the food|Unknown].",
				"2\tThe [foods|Unknown] and the [pizza|Food]."), Charset.forName("UTF-8"));
		String repository = folder.newFolder("repository").getPath();
		ExtractionExample.buildRepository(docs.getPath(), repository);
		String out = folder.newFolder("out").getPath();
		LinkBuildContext context = new LinkBuildContext(repository, Language.en);
		// Only Unknown is allowed, so "pizza" (typed Food) gets no links.
		context.getParams().addAllowedTypeName("Unknown");
		context.setTermLinkWriter(new LinkWriterLucene(out, "link"));

		Set<String> links = null;
		// The first replacing run writes 12 links, appending adds another 12 to reach 24, and the
		// last replacing run brings the count back to 12.
		for (boolean append : new boolean[] { false, true, false }) {
			new SemanticsGraphBuilder(context, append).loadAndRun(context.getLanguage());
			DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(out, "link")));
			assertEquals(append ? 24 : 12, reader.numDocs());
			// Rebuilt on each pass, so after the loop it holds the links of the final replacing
			// run.
			links = new HashSet<String>();
			for (int i = 0; i < reader.maxDoc(); i++) {
				Document doc = reader.document(i);
				links.add(doc.get("src") + " " + doc.get("lt") + " " + doc.get("trg"));
			}
			reader.close();
		}
		// Word links link food and food quality as specific and general. Reordered phrasings are
		// equivalent in both directions. The _SEM links come through the lemma of "foods".
		assertTrue(links.containsAll(Arrays.asList("food HAS_SPE food quality", "food quality HAS_GEN food", "food HAS_SPE quality of the food",
				"food quality HAS_EQU quality of the food", "quality of the food HAS_EQU food quality", "foods HAS_EQU food",
				"foods HAS_SPE_SEM food quality", "quality of the food HAS_GEN_SEM foods")));
	}
}
