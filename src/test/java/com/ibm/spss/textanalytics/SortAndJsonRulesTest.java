/*
 * Checks three things: TermInfo and TLAInfo ordering that keeps rows with equal counts distinct,
 * descriptor text built from TL term and type patterns, and a PagedResult written to JSON and read
 * back.
 */
package com.ibm.spss.textanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.Test;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

public class SortAndJsonRulesTest {

	@Test
	public void equalFrequenciesDoNotDropRows() {
		// A skip-list set drops any element its comparator ranks equal to one already held, so
		// apple and pear, both at 2, must still differ for the size to be 3; the reversed order
		// puts kiwi, at 5, first.
		ConcurrentSkipListSet<TermInfo> terms = new ConcurrentSkipListSet<TermInfo>(Collections.reverseOrder(TermInfo.DocFreqComparator));
		terms.add(new TermInfo("apple", "Unknown", 2, 2L));
		terms.add(new TermInfo("pear", "Unknown", 2, 2L));
		terms.add(new TermInfo("kiwi", "Unknown", 5, 5L));
		assertEquals("kiwi", terms.first().getForm());
		assertEquals(3, terms.size());

		ConcurrentSkipListSet<TermInfo> types = new ConcurrentSkipListSet<TermInfo>(TermInfo.InCategoryComparator);
		types.add(new TermInfo("", "Location", 1, 1L));
		types.add(new TermInfo("", "Person", 1, 1L));
		// The descriptor flag has to sort Budget last even though its name comes before Location
		// and Person.
		TermInfo flagged = new TermInfo("", "Budget", 1, 1L);
		flagged.setDescriptor(true);
		types.add(flagged);
		assertEquals(3, types.size());
		assertEquals("Budget", types.last().getType());

		List<TLAInfo> tlas = new ArrayList<TLAInfo>(Arrays.asList(new TLAInfo("b_+_c", "U_+_N", 1, 1L), new TLAInfo(null, "U_+_N", 1, 1L),
				new TLAInfo("a_+_c", "U_+_N", 1, 1L)));
		// A null comparator means natural order; the row with a null pattern must come first, then
		// a_+_c before b_+_c.
		Collections.sort(tlas, null);
		assertEquals(null, tlas.get(0).getTermPattern());
		assertEquals("a_+_c", tlas.get(1).getTermPattern());
	}

	@Test
	public void tlPatternsPrintAsDescriptors() {
		TLAInfo tla = new TLAInfo("eggs (raw)_+_bad", "Unknown_+_Negative", 1, 1L);
		tla.addTermsFromTermPattern("eggs (raw)_+_bad");
		tla.addTypesFromTypePattern("Unknown_+_Negative");
		// Parentheses inside a term come out backslash-escaped, and the _+_ separator becomes +.
		assertEquals("[eggs \\(raw\\)+bad]", tla.getFancyTermPattern_v2());
		TLAInfo single = new TLAInfo(null, null, 1, 1L);
		single.addSlot("eggs", "Unknown");
		// The expected [eggs+.] fixes how a null slot and a slot typed with the text null are
		// printed.
		single.addSlot(null, null);
		single.addSlot("x", "null");
		assertEquals("[eggs+.]", single.getFancyTermPattern_v2());
	}

	@Test
	public void pagedResultRoundTripsThroughJson() throws Exception {
		// Quotes and a trailing backslash in the form check that JSON escaping survives the round
		// trip.
		TermInfo term = new TermInfo("say \"hi\"\\", "Unknown", 3, 7L);
		term.setFollowTerms(Arrays.asList("said hi"));
		// The asserts below read 41, 3 and 3 back as the total, the page number and the last page.
		PagedResult<TermInfo> page = new PagedResult<TermInfo>(41, 20, 3, 3);
		page.setList(Arrays.asList(term));

		// The JSON text is parsed and passed with TermInfo.class, which the constructor uses to
		// rebuild the list items.
		PagedResult<TermInfo> copy = new PagedResult<TermInfo>(TermInfo.class, (JSONObject) JSON.parse(page.toJSON()));
		assertEquals(41, copy.getTotalElem());
		assertEquals(3, copy.getPageNum());
		assertEquals(3, copy.getLastPage());
		TermInfo copied = copy.getList().get(0);
		assertEquals(term.getForm(), copied.getForm());
		assertEquals(7L, copied.getTermFreq());
		assertTrue(copied.getFollowTerms().contains("said hi"));
	}
}
