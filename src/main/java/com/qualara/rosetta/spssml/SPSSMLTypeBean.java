package com.qualara.rosetta.spssml;

/**
 * A &lt;type&gt; element: id (referred to by lexical groups), name and priority.
 */
public class SPSSMLTypeBean extends AbstractSPSSMLBean {

	public String getId() {
		return get("id");
	}

	public String getName() {
		return get("name");
	}

	/** The priority as written, "" when absent. */
	public String getPriority() {
		return get("priority");
	}
}
