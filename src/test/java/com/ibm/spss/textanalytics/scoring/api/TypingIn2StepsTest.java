/*
 * Fills the four type maps of the two-step typer directly and checks the order it follows. A term
 * is typed as a whole first, then by its first word through the start map or its last word through
 * the end map, and otherwise "Unknown".
 */
package com.ibm.spss.textanalytics.scoring.api;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class TypingIn2StepsTest {

	/**
	 * Builds a one-entry map from a key to a single-type set, the shape each of the typer's maps
	 * takes.
	 */
	private static Map<String, Set<String>> map(String key, String type) {
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		map.put(key, Collections.singleton(type));
		return map;
	}

	@Test
	public void typesWholeTermsThenTheirStartOrEnd() {
		TypingIn2Steps typing = new TypingIn2Steps();
		typing.entire2types = map("acme", "Organization");
		typing.start2types = map("credit", "Budget");
		typing.end2types = map("inc", "Organization");
		typing.any2types = new HashMap<String, Set<String>>();
		assertEquals("Organization", typing.typeTerm("acme"));
		assertEquals("Budget", typing.typeTerm("credit card"));
		assertEquals("Organization", typing.typeTerm("foo inc"));
		assertEquals("Unknown", typing.typeTerm("bar"));
		// a first or last word with no start or end type
		assertEquals("Unknown", typing.typeTerm("hard drive"));
		assertEquals("Unknown", typing.typeTerm("big corp"));
	}
}
