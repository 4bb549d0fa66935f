package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * A &lt;types&gt; element: a list of types with a role (e.g. NONLING).
 */
public class SPSSMLTypesBean extends AbstractSPSSMLBean {

	private List<SPSSMLTypeBean> types = new ArrayList<SPSSMLTypeBean>();

	public String getRole() {
		return get("role");
	}

	public List<SPSSMLTypeBean> getTypes() {
		return types;
	}

	/**
	 * Writes the element and its types back as SPSSML, with all their attributes.
	 */
	public void write(StringBuffer buf) {
		buf.append("<types");
		writeAttributes(buf);
		buf.append(">\n");
		for (SPSSMLTypeBean type : types) {
			buf.append("<type");
			type.writeAttributes(buf);
			buf.append("/>\n");
		}
		buf.append("</types>\n");
	}
}
