package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * A &lt;defGroup&gt; element (TLA, MACRO, PATTERN_SETS, PATTERN_SET, ...): nested groups and
 * definitions.
 */
public class SPSSMLDefGroupBean extends AbstractSPSSMLBean {

	private List<SPSSMLDefGroupBean> defGroups = new ArrayList<SPSSMLDefGroupBean>();
	private List<SPSSMLDefBean> defs = new ArrayList<SPSSMLDefBean>();

	public String getRole() {
		return get("role");
	}

	public String getId() {
		return get("id");
	}

	public String getName() {
		return get("name");
	}

	public List<SPSSMLDefGroupBean> getDefGroups() {
		return defGroups;
	}

	public List<SPSSMLDefBean> getDefs() {
		return defs;
	}
}
