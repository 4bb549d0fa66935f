package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the SPSSML element beans: the element's attributes in document order, so that a bean
 * read from a file is written back with all its attributes, known or not.
 */
abstract class AbstractSPSSMLBean {

	final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/**
	 * The attribute's value, "" when absent.
	 */
	String get(String name) {
		String value = attributes.get(name);
		return value == null ? "" : value;
	}

	/**
	 * Appends every attribute as name="value", values XML-encoded.
	 */
	void writeAttributes(StringBuffer buf) {
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			buf.append(" " + attribute.getKey() + "=\"" + XMLUtils.encodeHTMLCharacters(attribute.getValue()) + "\"");
		}
	}
}
