package com.ibm.spss.textanalytics.utils;

/**
 * Helpers to write XML into a StringBuilder.
 */
public class XMLUtils {

	/**
	 * Appends {@code <tag attr="value">}.
	 */
	public static void startTagXML(StringBuilder sb, String tag, String attr, String value) {
		sb.append('<').append(tag).append(' ').append(attr).append("=\"").append(encodeHTMLCharacters(value)).append("\">");
	}

	/**
	 * Appends {@code <tag attr="value"/>}.
	 */
	public static void emptyTagXML(StringBuilder sb, String tag, String attr, String value) {
		sb.append('<').append(tag).append(' ').append(attr).append("=\"").append(encodeHTMLCharacters(value)).append("\"/>");
	}

	/**
	 * Appends {@code </tag>}.
	 */
	public static void endTagXML(StringBuilder sb, String tag) {
		sb.append("</").append(tag).append('>');
	}

	/**
	 * Replaces &amp;, &lt;, &gt;, " and ' by their entities.
	 */
	public static String encodeHTMLCharacters(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
