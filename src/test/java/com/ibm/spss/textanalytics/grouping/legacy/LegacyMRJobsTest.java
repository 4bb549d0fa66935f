/*
 * Drives the legacy map/reduce classes in memory. CompoundAnalyser_Split_MR runs map and then
 * shuffleAndReduce again and again, each round's output becoming the next round's input, until
 * shuffleAndReduce returns false. FuzzyKeyLinker_MR reads a CSV word list, and a single map and
 * reduce turns it into "misspelling<TAB>word" links. All records are tab-separated strings.
 */
package com.ibm.spss.textanalytics.grouping.legacy;

import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LegacyMRJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitsCompoundsInMapReduceCycles() throws GrouperException, IOException {
		CompoundAnalyser_Split_MR ca = new CompoundAnalyser_Split_MR(new Dictionary(Language.en),
				new File(tmp.getRoot(), "out.txt").getPath());
		// Input records are built from the dictionary itself. Each round gets a new output list so
		// that its input is only the previous round's output.
		List<String> records = ca.buildInputRecords();
		List<String> output = new ArrayList<String>();
		while (ca.shuffleAndReduce(ca.map(records), output)) {
			records = output;
			output = new ArrayList<String>();
		}
		// fields: key, prefix, component lengths, suffix, nbOcc, term flag
		assertTrue(output.toString(), output.contains("cre\tcreditcardinfo\t6,4,4\t\t\t"));
		assertTrue(output.contains("app\tapplepie\t5,3\t\t\t"));
		// a component with exactly MIN_COMPONENT_NBOCC (200) occurrences counts
		records = Arrays.asList("\tcredit\t\t\t200\t1", "\tcard\t\t\t200\t1", "\t\t\tcreditcard\t\t");
		output = new ArrayList<String>();
		while (ca.shuffleAndReduce(ca.map(records), output)) {
			records = output;
			output = new ArrayList<String>();
		}
		assertTrue(output.toString(), output.toString().contains("\tcreditcard\t6,4\t\t"));
	}

	@Test
	public void splitsAtALinkMorphemeAndRunsOnWithoutAWordList() throws GrouperException, IOException {
		String out = new File(tmp.getRoot(), "out.txt").getPath();
		CompoundAnalyser_Split_MR ca = new CompoundAnalyser_Split_MR(new Dictionary(Language.de), out);
		// The expected 5,1,4 split of "aktienkurs" is aktie + n + kurs, with the link letter given
		// its own length.
		List<String> records = Arrays.asList("\taktie\t\t\t1000\t1", "\tkurs\t\t\t1000\t1", "\taktienkurs\t\t\t1000\t1", "\t\t\taktienkurs\t\t");
		List<String> output = new ArrayList<String>();
		while (ca.shuffleAndReduce(ca.map(records), output)) {
			records = output;
			output = new ArrayList<String>();
		}
		assertTrue(output.toString(), output.toString().contains("\taktienkurs\t5,1,4\t\t"));
		// the constructor carries on when the word list cannot be opened: no records
		String missing = new File(tmp.getRoot(), "missing.csv").getPath();
		assertTrue(new FuzzyKeyLinker_MR(new Dictionary(Language.en), missing, out).buildInputRecords(100).isEmpty());
	}

	@Test
	public void linksMisspellingsByFuzzyKey() throws GrouperException, IOException {
		File in = tmp.newFile("words.csv");
		// Each row is a word and a count. A quoted word followed by an extra field is also read.
		// Only the two rare misspellings are expected to be linked, each to the frequent word it
		// resembles.
		Files.write(in.toPath(), Arrays.asList("function,50", "functn,1", "functioning,30", "\"functoning\",2,0"),
				Charset.forName("UTF-8"));
		Dictionary en = new Dictionary(Language.en);
		en.loadGoWords();
		FuzzyKeyLinker_MR fkl = new FuzzyKeyLinker_MR(en, in.getPath(), new File(tmp.getRoot(), "out.txt").getPath());
		List<String> links = fkl.shuffleAndReduce(fkl.map(fkl.buildInputRecords(100)));
		assertTrue(links.toString(), links.containsAll(Arrays.asList("functn\tfunction", "functoning\tfunctioning")));
		assertTrue(links.size() == 2);
		// at most maxLines records
		assertTrue(new FuzzyKeyLinker_MR(en, in.getPath(), new File(tmp.getRoot(), "out2.txt").getPath()).buildInputRecords(2).size() == 2);
	}
}
