package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

/**
 * A type descriptor: &lt;yd y="typeId"/&gt;, the id of a type written with the resources.
 */
public class SPSSMLTypeDescriptorBean extends AbstractSPSSMLDescriptorBean {

	private String y;
	private String type;

	/**
	 * @param y the type's id in the SPSSML
	 * @param type the type's name
	 */
	public SPSSMLTypeDescriptorBean(String y, String type) {
		this.y = y;
		this.type = type;
	}

	/** &lt;Type&gt; */
	public String toUserForm() {
		return "<" + type + ">";
	}

	public void write(StringBuffer buf) {
		buf.append("<yd y=\"" + XMLUtils.encodeHTMLCharacters(y) + "\"/>\n");
	}
}
