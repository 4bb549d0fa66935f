package com.ibm.spss.textanalytics.grouping.mr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is an example showing how to reduce previously mapped records that share the same key.
 * <p>
 * The numberOfPlainPermutedWords parameter lets one control the maximum number of components for which the grouping treatment is a simple permutation. 
 * Any term having a number of components lower or equal to this parameter is said to be short.
 * <p>
 * To decide of the final grouping of the terms sharing the same permuted key :
 * <ul>
 *   <li>as soon as one of them is short, they are all grouped together.</li>
 *   <li>otherwise, terms having the same unpermuted key shall be grouped together</li> 
 * </ul>
 */
public class ExampleReducer {

	// maximum number of components of a short term
	private int numberOfPlainPermutedWords = 3;
		
	/**
	 * Equality is by instance only, since equals and hashCode are not overridden. The HashSets
	 * below rely on that.
	 */
	class MRRecord {
		String keyField;
		String unsortedKeyField;
		int nbComponents;
		String term;	
	}

	/**
	 * terms must all participate to the same key
	 * @param key only for debugging purposes
	 */
	List<Set<MRRecord>> reduce(Set<MRRecord> termsWithSameKey, String key)  {
		List<Set<MRRecord>> termGroups = new ArrayList<Set<MRRecord>>();

		boolean isPermutationGroup = false;
		Map<String, Set<MRRecord>> unsortedKey2Terms = null;
				
		for (MRRecord termRecord : termsWithSameKey) {
			assert(termRecord.keyField.length() == termRecord.unsortedKeyField.length());
			// One short record is enough to put the whole set into a single group. The loop stops,
			// and the partly filled map is never read.
			if (termRecord.nbComponents <= numberOfPlainPermutedWords) {
				isPermutationGroup = true;
				// everybody is in a group
				break;
			}			
			// The map is only created once a long record is seen, so termsWithSameKey must not be
			// empty.
			if (unsortedKey2Terms == null) { unsortedKey2Terms = new HashMap<String, Set<MRRecord>>(); }
			Set<MRRecord> sameKeyTermRecords = unsortedKey2Terms.get(termRecord.unsortedKeyField);
			if (sameKeyTermRecords == null) {
				sameKeyTermRecords = new HashSet<MRRecord>();
				unsortedKey2Terms.put(termRecord.unsortedKeyField, sameKeyTermRecords);
			}
			sameKeyTermRecords.add(termRecord);
		}
	
		if (isPermutationGroup) {
			// The caller receives the input set itself, not a copy.
			termGroups.add(termsWithSameKey);
		} else {
			// One group per distinct unsortedKeyField, in HashMap order rather than input order.
			for (String unsortedKey : unsortedKey2Terms.keySet()) {
				Set<MRRecord> sameKeyTermRecords = unsortedKey2Terms.get(unsortedKey);
				termGroups.add(sameKeyTermRecords);
			}
		}
			
		return termGroups;
	}	
	

}
