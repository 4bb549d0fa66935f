package com.qualara.rosetta.spssml;

/**
 * A &lt;val&gt; element: one value of a definition (role VALUE or OUTPUT for patterns).
 */
public class SPSSMLValBean extends AbstractSPSSMLBean {

	public String getV() {
		return get("v");
	}

	public String getRole() {
		return get("role");
	}
}
