/*
 * Holds a textService element's attributes, read through get, and the definition groups that the
 * SAX reader appends to getDefGroups' list.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * A &lt;textService&gt; element (e.g. Extractor) holding definition groups.
 */
public class SPSSMLTextServiceBean extends AbstractSPSSMLBean {

	private List<SPSSMLDefGroupBean> defGroups = new ArrayList<SPSSMLDefGroupBean>();

	public String getName() {
		return get("name");
	}

	public List<SPSSMLDefGroupBean> getDefGroups() {
		return defGroups;
	}
}
