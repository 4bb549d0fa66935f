package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

/**
 * A term descriptor: &lt;td t="termId"/&gt;, the id of a term written with the resources.
 */
public class SPSSMLTermDescriptorBean extends AbstractSPSSMLDescriptorBean {

	private String t;
	private String term;

	/**
	 * @param t the term's id in the SPSSML
	 * @param term the term's text
	 */
	public SPSSMLTermDescriptorBean(String t, String term) {
		this.t = t;
		this.term = term;
	}

	/** The term, rule operators backslash-escaped: drag \&amp; drop. */
	public String toUserForm() {
		return escapeOperators(term);
	}

	public void write(StringBuffer buf) {
		buf.append("<td t=\"" + XMLUtils.encodeHTMLCharacters(t) + "\"/>\n");
	}
}
