/*
 * Builds a fixed ScoreResult holding one record and renders it through ModelerScoreResult under
 * five parameter combinations. For each, it compares the data model's field names and the record's
 * fields. The modeler helper turns one combination into a single string, names first, then
 * records.
 */
package com.ibm.spss.textanalytics.scoring;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ModelerScoreResultTest {

	/**
	 * The one record is a category record with target "a", id "id1", count 2, concepts "pizza" and
	 * "x,y", and type Food.
	 */
	private static final ScoreResult RESULT = new ScoreResult(Arrays.asList(
			new ScoreRecord(true, "a", "id1", 2, new ArrayList<String>(Arrays.asList("pizza", "x,y")), "Food")));

	/** Data model names, then the records, each as its list of fields. */
	private static String modeler(boolean interactive, boolean asFields, boolean conceptModel, boolean counts) {
		Map<String, String> codes = new LinkedHashMap<String, String>();
		codes.put("b", "B");
		codes.put("a", "A");
		SPSSScoringParameter param = new SPSSScoringParameter("unused", interactive, asFields, conceptModel, counts, "T", "F", codes);
		List<String> names = new ArrayList<String>();
		for (ModelerScoreField field : ModelerScoreResult.getDataModel(param)) {
			names.add(field.getName());
		}
		List<List<String>> records = new ArrayList<List<String>>();
		for (Iterator<ModelerScoreRecord> it = new ModelerScoreResult(param, RESULT).getModelerScoreRecords(); it.hasNext();) {
			records.add(it.next().getFields());
		}
		return names + " " + records;
	}

	@Test
	public void eachOutputMode() {
		// In interactive mode, concepts are joined with commas, and the comma inside "x,y" is
		// escaped with a backslash. T is the true label passed in.
		assertEquals("[Category, Target, Id, NbOcc, Concepts, TLs] [[T, a, id1, 2, pizza,x\\,y, ]]", modeler(true, false, false, false));
		// As fields, A is T because the record's target is a, and B is F.
		assertEquals("[A, B] [[T, F]]", modeler(false, true, false, false));
		// With counts, A gets the record's 2 and B gets 0.
		assertEquals("[A, B] [[2, 0]]", modeler(false, true, true, true));
		assertEquals("[Category] [[A]]", modeler(false, false, false, false));
		// In concept-model mode, target a is shown by its name A with its type and count.
		assertEquals("[Concept, Type, Count] [[A, Food, 2]]", modeler(false, false, true, false));
	}
}
