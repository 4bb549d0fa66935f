/*
 * Builds a model repository from two documents and writes three categories (codes F, S and T)
 * under a root category. It then scores new texts with SPSSTextScorer under three parameter sets.
 * The first gives category records, the second interactive output with one record per matching
 * descriptor, and the third concept-model output renamed through a code map.
 */
package com.ibm.spss.textanalytics.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.example.ExtractionExample;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SPSSTextScorerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void scoresANewText() throws Exception {
		String model = folder.getRoot().getPath();
		File docs = folder.newFile("docs.txt");
		// The third field gives "NY" the concept "new york", which is why "ny" in the scored texts
		// matches as new york.
		Files.write(docs.toPath(), "1\t[Pizza|Food] in [New York|Location].\n2\t[NY|Location|new york] [staff|Unknown].\n".getBytes(StandardCharsets.UTF_8));
		ExtractionExample.buildRepository(docs.getPath(), model);
		CategoryWriterLucene writer = new CategoryWriterLucene(model);
		writer.open();
		CategoryInfo root = writer.createRootCategory();
		CategoryInfo food = new CategoryInfo("Food", Arrays.asList("pizza & !burger", "<Location>"));
		CategoryInfo staff = new CategoryInfo("Staff", Arrays.asList("staff"));
		CategoryInfo travel = new CategoryInfo("Travel", Arrays.asList("[new york+.]"));
		for (CategoryInfo cat : Arrays.asList(food, staff, travel)) {
			// Codes are the first letter of each name: F, S and T, matching the map built below.
			cat.setCode(cat.getName().substring(0, 1));
			writer.writeOrUpdateCategoryTree(cat, root);
		}
		writer.close();
		Map<String, String> codes = new HashMap<String, String>();
		codes.put("F", "Food");
		codes.put("S", "Staff");
		codes.put("T", "Travel");

		SPSSTextScorer scorer = new SPSSTextScorer(new SPSSScoringParameter(model, false, false, false, false, "T", "F", codes));
		Iterator<ScoreRecord> records = scorer.scoreSystemTOneDocument("n1", "Great PIZZA in ny, great  pizza.", "en").getScoreRecords();
		ScoreRecord record = records.next();
		// Two "pizza" and one "ny" make 3 occurrences. Case and the double space do not stop
		// matching, and only Food matches.
		assertEquals("F " + food.getId() + " 3 [pizza, new york]", record.getTarget() + " " + record.getId() + " " + record.getNbOcc() + " " + record.getConceptMatches());
		assertFalse(records.hasNext());
		// "pizzas" does not match here, so no record comes back.
		assertFalse(scorer.scoreSystemTOneDocument("n2", "Nothing known here, no pizzas", "en").getScoreRecords().hasNext());

		scorer = new SPSSTextScorer(new SPSSScoringParameter(model, true, false, false, false, "T", "F", new HashMap<String, String>()));
		String interactive = "";
		for (records = scorer.scoreSystemTOneDocument("n1", "pizza in NY", "en").getScoreRecords(); records.hasNext();) {
			record = records.next();
			interactive += record.isCategory() + " " + record.getTarget() + " " + record.getConceptMatches() + ";";
		}
		// The category record comes first, then each matching descriptor with the concepts it
		// matched.
		assertEquals("true F [pizza, new york];false pizza & !burger [pizza];false <Location> [new york];", interactive);

		// The map renames "new york" to NYC, and "New  York" plus "NY" give the count of 2.
		scorer = new SPSSTextScorer(new SPSSScoringParameter(model, false, false, true, false, "T", "F", Collections.singletonMap("new york", "NYC")));
		assertEquals(Arrays.asList("NYC", "Location", "2"),
				scorer.scoreOneDocument("n3", "New  York pizza, NY", "en").getModelerScoreRecords().next().getFields());
	}
}
