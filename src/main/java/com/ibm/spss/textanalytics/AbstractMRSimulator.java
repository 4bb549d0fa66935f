package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Simulates map/reduce cycles in memory. Records are tab-separated strings whose first field is
 * the key; the shuffle groups the map output by key, in key order, and hands each group whole to
 * the reduce function. A subclass overrides one of the two reduce forms.
 */
public abstract class AbstractMRSimulator {

	/** Field separator of the records. */
	private static final String FIELD_SEPARATOR = "\t";

	/**
	 * @return the input records of the first cycle
	 */
	public abstract List<String> buildInputRecords();

	/**
	 * @return the map output of the records, each with its key in the first field
	 */
	public abstract List<String> map(List<String> inputRecords);

	/**
	 * Reduces the records sharing one key, appending to outputRecords.
	 * 
	 * @return true if the reduction changed anything, so that another cycle is needed
	 */
	public boolean reduce(List<String> records, List<String> outputRecords) {
		throw new UnsupportedOperationException(getClass().getName() + " does not reduce into a list");
	}

	/**
	 * @return the output of the reduction of the records sharing one key
	 */
	public List<String> reduce(List<String> records) {
		throw new UnsupportedOperationException(getClass().getName() + " does not reduce to a list");
	}

	/**
	 * Groups the map output by key and reduces each group into reduceOutput.
	 * 
	 * @return true if any reduction changed anything
	 */
	public boolean shuffleAndReduce(List<String> mapOutput, List<String> reduceOutput) {
		boolean reduced = false;
		for (List<String> group : shuffle(mapOutput).values()) {
			reduced |= reduce(group, reduceOutput);
		}
		return reduced;
	}

	/**
	 * Groups the map output by key and concatenates the reductions of the groups.
	 */
	public List<String> shuffleAndReduce(List<String> mapOutput) {
		List<String> reduceOutput = new ArrayList<String>();
		for (List<String> group : shuffle(mapOutput).values()) {
			reduceOutput.addAll(reduce(group));
		}
		return reduceOutput;
	}

	private Map<String, List<String>> shuffle(List<String> mapOutput) {
		Map<String, List<String>> groups = new TreeMap<String, List<String>>();
		for (String record : mapOutput) {
			int end = record.indexOf(FIELD_SEPARATOR);
			String key = (end < 0) ? record : record.substring(0, end);
			List<String> group = groups.get(key);
			if (group == null) {
				group = new ArrayList<String>();
				groups.put(key, group);
			}
			group.add(record);
		}
		return groups;
	}

	/**
	 * @return the nbFields fields of a record, missing ones empty
	 */
	protected String[] parseRecord(String record, int nbFields) {
		String[] fields = record.split(FIELD_SEPARATOR, nbFields);
		if (fields.length == nbFields) {
			return fields;
		}
		String[] padded = Arrays.copyOf(fields, nbFields);
		Arrays.fill(padded, fields.length, nbFields, "");
		return padded;
	}
}
