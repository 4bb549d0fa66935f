/*
 * Keeps the slots of one matched pattern in a list, in the order addSlot appends them; getSlots
 * hands out that same list, so changes made through it reach the record.
 */
package com.ibm.spss.textanalytics.tla;

import java.util.ArrayList;
import java.util.List;

/**
 * A matched pattern whose slots are kept in the order they are added.
 */
public class TLARecordMultiSlots extends TLARecord {
	private final List<TLASlot> slots = new ArrayList<TLASlot>();

	public TLARecordMultiSlots(String patternSetName, String name, String matchedSegment, int beginOffset, int endOffset, String outputRank) {
		super(patternSetName, name, matchedSegment, beginOffset, endOffset, outputRank);
	}

	@Override
	public List<TLASlot> getSlots() {
		return slots;
	}

	@Override
	public void addSlot(String term, String type, int beginOffset, int endOffset) {
		// Each call appends a new slot, even one equal to a slot already held.
		slots.add(new TLASlot(term, type, beginOffset, endOffset));
	}
}
