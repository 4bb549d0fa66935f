/*
 * Runs the type-reassignment and pattern managers on one resource and checks the generated files
 * in textAnalytics/src/tla_en. The files cover pattern sets, base and type views, the union into
 * Final_Tlas_en, and the consolidated reassignments. A second test drives TlaPattern alone: value
 * cleanup, OR-expression normalisation and the group numbers that outputs map to.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.utils.FileUtils;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 2: TLA patterns and type reassignment rules to the Ptn_* views and their unions.
 */
public class TlaPatternManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one definition with its VALUE and OUTPUT values. The OUTPUT refers to pattern
	 * elements by number with "$" and "#".
	 */
	private static String pattern(String role, String name, String value, String output) {
		return "<def role=\"" + role + "\" name=\"" + name + "\"><val role=\"VALUE\" v=\"" + value + "\"/><val role=\"OUTPUT\" v=\"" + output + "\"/></def>";
	}

	@Test
	public void patternsAndRulesOfAnSPSSMLFile() throws Exception {
		// likes starts with an OR group, neg has a "!" group, bad has an optional $Person?, and
		// many repeats $Person one to three times. The type-reassignment rule turns one or two
		// Unknown words before "city" into a Location.
		SPSSMLRawBean bean = TlaMacroManagerTest.read("<defGroup role=\"PATTERN_SETS\"><defGroup role=\"PATTERN_SET\" id=\"1\" name=\"opinions\">"
				+ pattern("PATTERN", "likes", "($Person|$Location) like $Positive", "$1\\t#1\\t$3\\t#3")
				+ pattern("PATTERN", "neg", "$Person !(not) like", "$1") + pattern("PATTERN", "bad", "$Person? like", "$1")
				+ pattern("PATTERN", "many", "$Person{1,3} visited", "$1") + "</defGroup></defGroup>"
				+ "<defGroup role=\"TYPE_REASSIGNMENT_RULE_SETS\"><defGroup role=\"TYPE_REASSIGNMENT_RULE_SET\" id=\"1\" name=\"reassign\">"
				+ pattern("TYPE_REASSIGNMENT_RULE", "cityRule", "$Unknown{1,2} city", "$1 $2\\tLocation") + "</defGroup></defGroup>");
		String out = tmp.getRoot().getPath();
		// Both managers write into the same tla_en folder, which the reads below take apart file
		// by file.
		new TlaTypeReassignManager().generateAqlFromSPSSML(bean, "en", out);
		new TlaPatternManager().generateAqlFromSPSSML(bean, "en", out);
		String dir = out + "/textAnalytics/src/tla_en/";

		// an OR group of an output reads its merge view, and the group numbers follow
		String or = ConverterUtil.sanitizeName("Or_$Location|$Person_typeReassign_en");
		String set = FileUtils.readFile(dir + "tlapattern_set1_en.aql");
		assertTrue(set.contains("(<" + or + "1.concept>) ('like') (<Positive1.concept>)"));
		assertTrue(set.contains(or + "1.lead as lead1,"));
		// In likes, element 3 ($Positive) is read from group 3, because the OR group is one group
		// and 'like' is another.
		assertTrue(set.contains("group 3 as concept1_2 and"));
		String base = FileUtils.readFile(dir + "tlapattern_base_en.aql");
		assertTrue(base.contains("create view " + or + " as"));
		assertTrue(base.contains("from Person_typeReassign_en X)"));
		// the views of a "!" group keep the pattern's set
		assertTrue(set.contains("create view Ptn_set1_neg_all_positive_en as"));
		assertFalse(set.contains("'null' as patternSetName"));
		// a mandatory repetitive group of an output is read from its repeatable view
		String repeatable = ConverterUtil.sanitizeName("Ptn_Repeatable_$Person{1,3}_typeReassign_en");
		assertTrue(base.contains("create view " + repeatable + " as"));
		assertTrue(set.contains("(<" + repeatable + "1.concept>) ('visited')"));
		// an output referencing an optional group makes the pattern invalid: left out
		assertFalse(set.contains("Ptn_set1_bad_en"));
		String union = FileUtils.readFile(dir + "tla_tlapattern_sets_en.aql");
		assertTrue(union.contains("(select X.* from Ptn_set1_many_en_output_all X)"));
		assertFalse(union.contains("bad"));
		assertTrue(union.contains("output view Final_Tlas_en as 'tla.Final_Tlas';"));
		assertTrue(FileUtils.readFile(dir + "tlapattern_types_en.aql").contains("create view Positive_en as"));

		// rules: their own names, typed views over the consolidated reassignments
		assertTrue(FileUtils.readFile(dir + "tlatypereassing_set1_en.aql").contains("create view Ptn_set1_typeReassign_cityRule_en as"));
		// Reassigned concepts take their type name from the Unknown view they were found in.
		assertTrue(FileUtils.readFile(dir + "tlatypereassing_base_en.aql").contains("Unknown_en1.typeName as typeName,"));
		String reassigned = FileUtils.readFile(dir + "tla_tlatypereassing_sets_en.aql");
		assertTrue(reassigned.contains("from Final_TypeReassings_Concepts_And_Tokens_unconsolidated_en X\nconsolidate on X.span"));
		String types = FileUtils.readFile(dir + "tlatypereassing_types_en.aql");
		assertTrue(types.contains("create view Location_typeReassign_en as"));
		assertTrue(types.contains("create view Person_typeReassign_en as\nselect * from Person_en X;"));
	}

	@Test
	public void groupsAndTheirAqlGroupNumbers() throws Exception {
		Set<String> types = new HashSet<String>(Arrays.asList("Person", "Location"));
		// "(a b|c)" becomes "(a (b|c))": "|" binds the single words on either side. Redundant
		// brackets are removed, and an optional "{1,2}?" becomes "{0,2}".
		assertEquals("(a (b|c)) $Person", TlaPattern.cleanValueForAql("(a b|c) $Person", types));
		assertEquals("a $P{0,2} x", TlaPattern.cleanValueForAql("((a)) $P{1,2}? x", types));
		// Alternatives are sorted ($B|$A gives $A|$B), and outer brackets and a repetition are
		// dropped.
		assertEquals("$A|$B", TlaPatternManager.cleanOrExpr("($B|$A)"));
		assertEquals("a b|c", TlaPatternManager.cleanOrExpr("((a b)|c){1,2}"));

		// Each case gives a value, an output, the expected pattern text and the group that feeds
		// the concept. In the third case the groups count 1 for the OR, 2 for ('b' 'c'), 3 for the
		// repetition, 4 for ('x' 'y') inside it and 5 for Person. So $3, the third element, is
		// read from group 5.
		String[][] cases = { { "$Person @{0,2} $Location", "$1\\t#1\\t$3\\t#3", "(<Person1.concept>) (<Tok1.match>{0,2}) (<Location1.concept>)", "group 3" },
				{ "(a (b|c)) $Person", "$2", "('a' ('b'|'c')) (<Person1.concept>)", "group 3" },
				{ "a|(b c) (x y){1,3} $Person", "$3", "('a'|('b' 'c')) (('x' 'y'){1,3}) (<Person1.concept>)", "group 5" } };
		for (String[] c : cases) {
			TlaPattern pattern = new TlaPattern();
			pattern.setName("p");
			pattern.setPatternSetid(1);
			pattern.setPatternSetName("set");
			pattern.setValue(c[0]);
			pattern.addOutput(c[1]);
			pattern.initTlaGroups(types);
			StringWriter sw = new StringWriter();
			BufferedWriter aql = new BufferedWriter(sw);
			pattern.generateAql(aql, "en", types, false);
			aql.flush();
			assertTrue(sw.toString(), sw.toString().contains(c[2]));
			// The expected column suffix is _2 when the output starts with "$1" and _1 otherwise,
			// matching the concept1_2 seen in the file test.
			assertTrue(sw.toString(), sw.toString().contains(c[3] + " as concept1_" + (c[1].startsWith("$1") ? "2" : "1")));
		}
	}
}
