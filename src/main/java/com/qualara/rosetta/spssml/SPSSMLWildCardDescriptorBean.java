package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

/**
 * A wildcard descriptor: &lt;sd s="text" aStar="END" wStar="START"/&gt;. aStar puts a star on the
 * text itself (apple*), wStar a word star beside it (* food); each is START, END, BOTH or "".
 */
public class SPSSMLWildCardDescriptorBean extends AbstractSPSSMLDescriptorBean {

	private String s;
	private String aStar;
	private String wStar;

	public SPSSMLWildCardDescriptorBean(String s, String aStar, String wStar) {
		this.s = s;
		this.aStar = aStar;
		this.wStar = wStar;
	}

	/** The text with its stars: apple*, * food *, * *tast* ... */
	public String toUserForm() {
		String form = escapeOperators(s);
		if (aStar.equals("START") || aStar.equals("BOTH")) form = "*" + form;
		if (aStar.equals("END") || aStar.equals("BOTH")) form = form + "*";
		if (wStar.equals("START") || wStar.equals("BOTH")) form = "* " + form;
		if (wStar.equals("END") || wStar.equals("BOTH")) form = form + " *";
		return form;
	}

	public void write(StringBuffer buf) {
		buf.append("<sd s=\"" + XMLUtils.encodeHTMLCharacters(s) + "\"");
		if (!aStar.isEmpty()) buf.append(" aStar=\"" + aStar + "\"");
		if (!wStar.isEmpty()) buf.append(" wStar=\"" + wStar + "\"");
		buf.append("/>\n");
	}
}
