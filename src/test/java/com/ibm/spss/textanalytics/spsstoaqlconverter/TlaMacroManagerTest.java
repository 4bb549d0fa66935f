/*
 * Wraps a TLA fragment in a small resource that declares the types Person, Location and Positive,
 * and reads it into a raw bean. The macro manager then writes a macro file under
 * textAnalytics/src/tla_en in the given folder. The first test checks the order of the written
 * views, placeholders for undeclared macros and the type-reassigned variant. The second checks
 * that two macros that use each other are refused.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.spss.textanalytics.utils.FileUtils;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1: the TLA macros of an SPSSML resource to tlamacros_[typeReassign_]&lt;lang&gt;.aql.
 */
public class TlaMacroManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Also used by the pattern manager's tests. The types declared here are the ones a fragment's
	 * "$Name" references may resolve to.
	 */
	static SPSSMLRawBean read(String tla) throws Exception {
		SPSSMLRawBean bean = new SPSSMLRawBean();
		new SPSSMLXercesReader().readSPSSML(new StringReader("<SPSSML><types><type id=\"T1\" name=\"Person\"/><type id=\"T2\" name=\"Location\"/>"
				+ "<type id=\"T3\" name=\"Positive\"/></types><textService name=\"Extractor\"><defGroup role=\"TLA\">" + tla
				+ "</defGroup></textService></SPSSML>"), bean);
		return bean;
	}

	@Test
	public void macrosAreWrittenAfterTheMacrosTheyUse() throws Exception {
		// mBig uses mPlace, which uses two types. The pattern refers to mOther, which is never
		// declared, and to $SEP.
		SPSSMLRawBean bean = read("<defGroup role=\"MACRO\"><def name=\"mBig\"><val v=\"$mPlace city\"/></def>"
				+ "<def name=\"mPlace\"><val v=\"($Location|$Person)\"/></def></defGroup>"
				+ "<defGroup role=\"PATTERN_SETS\"><defGroup role=\"PATTERN_SET\" id=\"1\" name=\"s\"><def role=\"PATTERN\" name=\"p\">"
				+ "<val role=\"VALUE\" v=\"$mBig $SEP $mOther\"/></def></defGroup></defGroup>");
		// With false the output is tlamacros_en.aql, whose views end in _typeReassign_en. With
		// true, as checked below, it is tlamacros_typeReassign_en.aql, with views ending in plain
		// _en that read the final concepts and tokens.
		new TlaMacroManager().generateAqlFromSPSSML(bean, "en", tmp.getRoot().getPath(), false);
		String aql = FileUtils.readFile(tmp.getRoot() + "/textAnalytics/src/tla_en/tlamacros_en.aql");

		assertTrue(aql.contains("module tla_en;"));
		// an undeclared macro gets a placeholder view first; $SEP is a separator view, not a macro
		assertTrue(aql.indexOf("create view mOther_typeReassign_en") < aql.indexOf("create view mPlace_typeReassign_en"));
		assertTrue(aql.contains("'fake_mOther'"));
		assertFalse(aql.contains("SEP_typeReassign_en"));
		assertTrue(aql.indexOf("create view mPlace_typeReassign_en") < aql.indexOf("create view mBig_typeReassign_en"));
		// The alternation in mPlace becomes a union of selects over the type views, and this one
		// reads Location's.
		assertTrue(aql.contains("(select X.concept as concept, X.typeName as typeName, X.lead as lead from Location_typeReassign_en X)"));
		assertTrue(aql.contains("extract pattern <mPlace1.concept> 'city'"));
		assertTrue(aql.contains("from mPlace_typeReassign_en mPlace1"));

		new TlaMacroManager().generateAqlFromSPSSML(bean, "en", tmp.getRoot().getPath(), true);
		aql = FileUtils.readFile(tmp.getRoot() + "/textAnalytics/src/tla_en/tlamacros_typeReassign_en.aql");
		assertTrue(aql.contains("create view mBig_en as"));
		assertTrue(aql.contains("with inline_match on Final_Concepts_And_Tokens_en.concept"));

		// Generation is needed when the bean holds macros, and not for an empty bean.
		assertTrue(new TlaMacroManager().isGenerateAqlRequired(bean, "en"));
		assertFalse(new TlaMacroManager().isGenerateAqlRequired(new SPSSMLRawBean(), "en"));
	}

	@Test
	public void cyclingMacrosAreRefused() throws Exception {
		// a uses b and b uses a, a cycle of two.
		SPSSMLRawBean bean = read("<defGroup role=\"MACRO\"><def name=\"a\"><val v=\"$b x\"/></def><def name=\"b\"><val v=\"($a|$Person)\"/></def></defGroup>");
		try {
			new TlaMacroManager().generateAqlFromSPSSML(bean, "en", tmp.getRoot().getPath(), false);
			fail();
		} catch (ConverterException e) {
			assertTrue(e.getMessage().startsWith("Unauthorized cycling detected in Macros definition"));
		}
		// Both macros are still listed when read back, though writing their views was refused.
		assertEquals(2, TlaMacroManager.getMacrosFromSPSSML(bean, "en").size());
	}
}
