package com.qualara.rosetta.spssml;

/**
 * A &lt;tm&gt; element (a term) or the &lt;l&gt; element inside it (the lead of a follow term).
 */
public class SPSSMLTermBean extends AbstractSPSSMLBean {

	SPSSMLTermBean l;

	/** The term's number; 0 (or none) keeps it out of the concept dictionaries. */
	public int getIdx() {
		String idx = get("idx");
		return idx.isEmpty() ? 0 : Integer.parseInt(idx);
	}

	/** The term's form. */
	public String getF() {
		return get("f");
	}

	/** The lead term of a follow term, null when none. */
	public SPSSMLTermBean getL() {
		return l;
	}

	public String getPos() {
		return get("pos");
	}

	/** ENTIRE, START, END or ANY, "" when absent. */
	public String getAnchor() {
		return get("anchor");
	}

	/** "1" when the term's inflections match too, "" when absent. */
	public String getInflected() {
		return get("inflected");
	}
}
