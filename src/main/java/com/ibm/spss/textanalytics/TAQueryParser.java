package com.ibm.spss.textanalytics;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

/**
 * Parses filter queries on the text link index, such as
 * <code>(term1:*access* OR term2:*access*) AND type2:"Negative"</code>: field:value clauses,
 * wildcards (leading ones too), AND/OR, quotes. Values are kept whole and their case is kept.
 */
public class TAQueryParser {
	/** Field searched by a clause that names none. */
	private static final String DEFAULT_FIELD = StorageManagerLucene.TLA_INDEX.TERMPATTERN_FIELD;

	/**
	 * @return the Lucene query of the filter
	 */
	public Query parse(String query) throws TAQueryParserException {
		QueryParser parser = new QueryParser(StorageManagerLucene.LUCENE_VERSION, DEFAULT_FIELD, new KeywordAnalyzer());
		parser.setAllowLeadingWildcard(true);
		parser.setLowercaseExpandedTerms(false);
		try {
			return parser.parse(query);
		} catch (ParseException e) {
			throw new TAQueryParserException("cannot parse query: " + query, e);
		}
	}
}
