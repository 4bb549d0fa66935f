/*
 * Wraps each term the Lucene Highlighter marks in an HTML span that names its extraction type, so
 * a browser can style and label it. The tokens of the group are joined with single spaces to form
 * the term. When the index is the type index, that term is itself the type. Otherwise the reader
 * is asked first for a follow-term type using the original text, then for a lead-term type using
 * the joined term. Text with no type found is returned unchanged.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;
import org.apache.lucene.search.highlight.TokenGroup;

/**
 * Visualization Formatter applied by Lucene's Highlighter:
 * For a given term highlighted by Lucene, 
 *  - find the term type
 *  - apply html formatting for highlighting in a browser
 * 
 */
public class ExtractionHighlightFormatter implements Formatter {

	private ExtractionReaderLucene extractionReader;
	private String indexName;

	public ExtractionHighlightFormatter(String indexName, ExtractionReaderLucene extractionReader) {
		this.indexName = indexName;
		this.extractionReader = extractionReader;
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.search.highlight.Formatter#highlightTerm(java.lang.String, org.apache.lucene.search.highlight.TokenGroup)
	 */
	@Override
	public String highlightTerm(String originalText, TokenGroup tokenGroup) {
		String tgTerm = "";
		// Tokens are joined with one space between them, so a group holding "new" and "york"
		// becomes "new york".
		for (int i = 0; i < tokenGroup.getNumTokens(); i++){
			if (!tgTerm.isEmpty())
				tgTerm += " ";
			tgTerm += tokenGroup.getToken(i);
		}

		String type = null;
		
		if (indexName.equals("type")){
			type = tgTerm;
		} else {
			try {

				// A StorageException leaves type null, so the text is returned without a span.
				type = extractionReader.getFollowTermType(originalText);

				if (type==null)
				{
					type = extractionReader.getLeadTermType(tgTerm);

				}
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}

		// build tag: hilitedTerm -- to be returned
		StringBuffer returnBuffer = new StringBuffer();

		if (type != null) {
			// A group that scored above zero gets the "AndHit" suffix, so type "Location" becomes
			// class "LocationAndHit".
			String styleClass = type + (tokenGroup.getTotalScore() > 0 ? "AndHit" : "");
			returnBuffer.append("<span title=\"" + SimpleHTMLEncoder.htmlEncode(type + " - " + tgTerm)
					+ "\" class=\"" + SimpleHTMLEncoder.htmlEncode(styleClass) + "\">");
		}

		returnBuffer.append(originalText);

		if (type != null){
			returnBuffer.append("</span>");
		}

		return returnBuffer.toString();
	}

}
