/*
 * Builds a two-document repository and checks CoocExperiments. countWordOcc fills a
 * caller-supplied map with word counts. The verb-noun and per-word co-occurrence methods print
 * reports to standard output. The test captures System.out around those calls and restores it in
 * finally, even if a call throws.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.example.ExtractionExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: the counting methods of the co-occurrence experiment, on a repository.
 */
public class CoocExperimentsJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void countsVerbNounAndWordCoocs() throws Exception {
		File docs = folder.newFile("docs.txt");
		Files.write(docs.toPath(), Arrays.asList("1\tThe [engine|Unknown] failed tests.", "2\tOur [engine|Unknown] failed tests."),
				Charset.forName("UTF-8"));
		String repository = folder.newFolder("repository").getPath();
		ExtractionExample.buildRepository(docs.getPath(), repository);
		CoocBuilderParams params = new CoocBuilderParams();
		// With a minimum support of 2, the failed/tests pair must occur in both documents to be
		// reported.
		params.setiMinCoocSupport(2);
		CoocExperiments cooc = new CoocExperiments(repository, params);

		Map<String, Integer> word2nbOcc = new HashMap<String, Integer>();
		// The map is filled in place; "engine" appears once in this sentence.
		cooc.countWordOcc("The engine failed.", word2nbOcc);
		assertEquals(Integer.valueOf(1), word2nbOcc.get("engine"));

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			cooc.findVerbNounCoocsInIndex();
			cooc.calculateCoocsForWord("tests");
		} finally {
			System.setOut(stdout);
		}
		String out = printed.toString();
		// Reports are tab-separated: the verb-noun line pairs failed with tests at value 1000 over
		// 2 occurrences.
		assertTrue(out, out.contains("failed\ttests\t1000\t2"));
		assertTrue(out, out.contains("NbOcc = 2"));
		// calculateCoocsForWord("tests") reports "fail" with value 1000 and count 2.
		assertTrue(out, out.contains("\tfail\t1000\t2"));
	}
}
