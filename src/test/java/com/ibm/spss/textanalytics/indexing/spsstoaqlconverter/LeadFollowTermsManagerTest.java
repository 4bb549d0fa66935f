/*
 * Reads a small SPSSML model from a string into a bean. LeadFollowTermsManager then writes, under
 * a temporary folder, the concept module AQL, per-type dictionaries, a follow-to-lead table, an
 * abbreviation dictionary and external dictionaries, and the test checks each file's content. The
 * second generateLeadFollowTerms call rewrites concept_en.aql in the same directory, so the last
 * assertions see that variant.
 */
package com.ibm.spss.textanalytics.indexing.spsstoaqlconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.utils.FileUtils;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 3: lead/follow term groups to the concept module, its dictionaries and the follow-to-lead
 * table.
 */
public class LeadFollowTermsManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void conceptModuleOfAnSPSSMLFile() throws Exception {
		SPSSMLRawBean bean = new SPSSMLRawBean();
		// Person (T1) has lead "john smith" at idx 1 and "left out" at idx 0, plus follow "j.
		// smith" pointing to "john smith". Web Site (T9, role NONLING) has lead c:\#1.
		new SPSSMLXercesReader().readSPSSML(new StringReader("<SPSSML><types><type id=\"T1\" name=\"Person\"/></types>"
				+ "<types role=\"NONLING\"><type id=\"T9\" name=\"Web Site\"/></types><textModel lang=\"en\">"
				+ "<lexGroup role=\"XT_LEAD_TERMS\" type=\"T1\" name=\"Person\"><tm idx=\"1\" f=\"john smith\"/><tm idx=\"0\" f=\"left out\"/></lexGroup>"
				+ "<lexGroup role=\"XT_FOLLOW_TERMS\" type=\"T1\" name=\"Person\"><tm idx=\"2\" f=\"j. smith\"><l f=\"john smith\"/></tm></lexGroup>"
				+ "<lexGroup role=\"XT_LEAD_TERMS\" type=\"T9\" name=\"Web Site\"><tm idx=\"3\" f=\"c:\\#1\"/></lexGroup>"
				+ "</textModel></SPSSML>"), bean);
		String out = tmp.getRoot().getPath();
		LeadFollowTermsManager manager = new LeadFollowTermsManager();
		manager.generateLeadFollowTerms(bean, "en", out, false);
		String dir = out + "/textAnalytics/src/concept_en/";
		String aql = FileUtils.readFile(dir + "concept_en.aql");
		assertTrue(aql.contains("module concept_en;"));
		assertTrue(aql.contains("create view Person_en as"));
		assertTrue(aql.contains("select 'Web Site' as typeName, X.concept as concept"));
		// The space in "Web Site" becomes an underscore in the dictionary name, while the typeName
		// literal keeps the space.
		assertTrue(aql.contains("from (extract dictionary dict_Web_Site_en on S.sentence as concept from Sentences_en S) X\nwhere And("));
		assertTrue(aql.contains("output view Final_Concepts_en as 'concepts.Final_Concepts';"));
		// Dictionary lines end in CRLF, followed by one empty line. The follow term comes after
		// its lead, and "left out" at idx 0 is absent.
		assertEquals("john smith\r\nj. smith\r\n\r\n", FileUtils.readFile(dir + "dict/Person_en.dict"));
		// The expected text is c:\\\#1, meaning the backslash and the # of c:\#1 are each escaped
		// with a backslash.
		assertEquals("c:\\\\\\#1\r\n\r\n", FileUtils.readFile(dir + "dict/Web_Site_en.dict"));
		assertTrue(new File(dir + "dict/Excluded_en.dict").exists());

		manager.createFollowToLeadTable(manager.getFollowLeadMap(bean), "en", out);
		// The table has a follow,lead header with quoted values and CRLF line ends, and is written
		// under core_en, not textAnalytics/src.
		assertEquals("follow,lead\r\n\"j. smith\",\"john smith\"\r\n", FileUtils.readFile(out + "/core_en/followlead_mapping_table_en.csv"));

		HashMap<String, ArrayList<String>> terms = new HashMap<String, ArrayList<String>>();
		terms.put("Person", new ArrayList<String>(Arrays.asList("j. smith", "john smith")));
		manager.createAbbrevDict(terms, "en", out);
		// Of the two Person terms, only "j." lands in the abbreviation dictionary.
		assertEquals("j.\r\n", FileUtils.readFile(out + "/core_en/abbreviations_en.dict"));
		manager.generateExternalDicts(terms, "en", out);
		// External dictionaries go to out/concept_en and keep the list order, ending with an empty
		// line.
		assertEquals("j. smith\r\njohn smith\r\n\r\n", FileUtils.readFile(out + "/concept_en/dict_Person_en.dict"));

		// With the two extra true flags, the AQL declares an external dictionary and drops the
		// "Previous character" where clause.
		manager.generateLeadFollowTerms(bean, "en", out, true, true);
		aql = FileUtils.readFile(dir + "concept_en.aql");
		assertTrue(aql.contains("create external dictionary dict_Person_en required false;"));
		assertFalse(aql.contains("where\n-- Previous character"));
	}
}
