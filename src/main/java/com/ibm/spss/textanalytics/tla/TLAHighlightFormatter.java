package com.ibm.spss.textanalytics.tla;

import java.util.regex.Pattern;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.TokenGroup;

/**
 * Wraps the scored tokens of a highlighted fragment in a "hit" span, leaving the text unencoded:
 * the reader strips these spans again (TAG_PATTERN) and encodes the text when it adds its own
 * markup.
 */
public class TLAHighlightFormatter implements Formatter {

	/** A hit span; group 1 is the tagged text. */
	static final Pattern TAG_PATTERN = Pattern.compile("<span class=\"hit\">(.*?)</span>", Pattern.DOTALL);

	@Override
	public String highlightTerm(String originalText, TokenGroup tokenGroup) {
		if (tokenGroup.getTotalScore() <= 0) {
			return originalText;
		}
		return "<span class=\"hit\">" + originalText + "</span>";
	}
}
