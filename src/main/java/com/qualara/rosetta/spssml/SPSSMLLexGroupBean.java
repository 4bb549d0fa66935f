package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * A &lt;lexGroup&gt; element: terms of one role (XT_LEAD_TERMS, XT_FOLLOW_TERMS, TYPE_TERM, ...)
 * and one type, given by its id.
 */
public class SPSSMLLexGroupBean extends AbstractSPSSMLBean {

	private List<SPSSMLTermBean> tms = new ArrayList<SPSSMLTermBean>();

	public String getRole() {
		return get("role");
	}

	/** The id of the group's type. */
	public String getType() {
		return get("type");
	}

	public String getName() {
		return get("name");
	}

	public List<SPSSMLTermBean> getTms() {
		return tms;
	}
}
