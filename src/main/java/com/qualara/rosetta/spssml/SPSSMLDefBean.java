package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * A &lt;def&gt; element (a macro, a pattern, a rule) with its values.
 */
public class SPSSMLDefBean extends AbstractSPSSMLBean {

	private List<SPSSMLValBean> vals = new ArrayList<SPSSMLValBean>();

	public String getName() {
		return get("name");
	}

	public String getRole() {
		return get("role");
	}

	public List<SPSSMLValBean> getVals() {
		return vals;
	}
}
