/*
 * Loads a follower-to-lead map into the static rule manager and checks that a term, or a part of
 * it, is replaced by its lead. A second test checks that the wildcard rules of the general manager
 * rewrite whole words. It also checks the count of rules applied and whether the whole term was
 * replaced.
 */
package com.ibm.spss.textanalytics.synorules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Job 4: a term's lead through the synonym rules, as the getLeadBySyno AQL function finds it.
 */
public class StaticSynoRuleManagerForAQLTest {

	@Test
	public void leadOfATerm() {
		Map<String, String> follow2lead = new HashMap<String, String>();
		follow2lead.put("nyc", "new york");
		follow2lead.put("big apple", "new york");
		follow2lead.put("the states", "united states");
		// init is static, so this map stays in place for any later caller in the same run.
		StaticSynoRuleManagerForAQL.init(follow2lead);
		assertEquals("new york", StaticSynoRuleManagerForAQL.getLead(3, "nyc"));
		assertEquals("new york", StaticSynoRuleManagerForAQL.getLead(3, "new york"));
		assertEquals("new york", StaticSynoRuleManagerForAQL.getLead(3, "big apple"));
		// A follower inside a longer term is replaced and the surrounding words are kept.
		assertEquals("visit new york now", StaticSynoRuleManagerForAQL.getLead(3, "visit nyc now"));
		assertEquals("united states", StaticSynoRuleManagerForAQL.getLead(3, "the states"));
		// rules of more words than the term, unknown terms and unknown map sizes leave it as is
		assertEquals("states", StaticSynoRuleManagerForAQL.getLead(3, "states"));
		assertEquals("x", StaticSynoRuleManagerForAQL.getLead(3, "x"));
		// The map was given 3 entries; asked with 4 the manager finds nothing and returns the term
		// as given.
		assertEquals("nyc", StaticSynoRuleManagerForAQL.getLead(4, "nyc"));
	}

	@Test
	public void wildcardsAtWordEdges() {
		SynoRulesManager manager = new SynoRulesManager();
		// A "*" at either end of a rule lets it match words that start or end with the given
		// letters, or that contain them, and the whole matching word is replaced.
		manager.addSimpleRule("colou*", "color");
		manager.addSimpleRule("*isation", "ization");
		manager.addSimpleRule("*ana*", "fruit");
		SynoRulesManager.SynoRuleResult result = manager.applySynoRules("colours");
		assertEquals("color", result.form);
		assertTrue(result.isFullySubstitued);
		result = manager.applySynoRules("organisation of colours");
		// Two words were rewritten by two rules, but "of" was not, so the term is not fully
		// substituted.
		assertEquals("ization of color", result.form);
		assertEquals(2, result.nbRulesApplied);
		assertFalse(result.isFullySubstitued);
		assertEquals("fruit split", manager.applySynoRules("bananas split").form);
		// "grey" matches no rule, so the count stays 0.
		assertEquals(0, manager.applySynoRules("grey").nbRulesApplied);
	}
}
