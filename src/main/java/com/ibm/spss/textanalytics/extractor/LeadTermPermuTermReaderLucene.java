package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene.LEADERM_PERMUTERM_INDEX;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.TermQuery;

/**
 * Finds the lead terms matching a wildcard descriptor through the permuterm index: every rotation
 * of "form$" is indexed, so a wildcard "head*...*tail" is looked up as the rotations starting with
 * "tail$head", then checked against the whole wildcard.
 */
public class LeadTermPermuTermReaderLucene extends LeadTermMappingReaderLucene {

	public LeadTermPermuTermReaderLucene(ExtractionReaderLucene parent) {
		super(parent);
		setIndexName(LEADERM_PERMUTERM_INDEX.DIR_NAME);
	}

	/**
	 * @param typeName null for every type
	 * @return at most maxResults lead terms matching the wildcard, through a regexp query
	 */
	public List<TermTypePair> getLeadTermsByPermuTermRegexQuery(DescriptorExpr wildCard, String typeName, int maxResults) throws StorageException {
		String rotated = rotate(wildCard);
		StringBuilder regexp = new StringBuilder();
		for (char c : rotated.toCharArray()) {
			if (c == '*') {
				regexp.append(".*");
			} else {
				if ("\\.?+|{}()[]\"#@&<>~$^".indexOf(c) >= 0) {
					regexp.append('\\');
				}
				regexp.append(c);
			}
		}
		return getMatches(new RegexpQuery(new Term(LEADERM_PERMUTERM_INDEX.PERMUTERM_FIELD, regexp.toString())), wildCard, typeName, maxResults);
	}

	/**
	 * @param typeName null for every type
	 * @return at most maxResults lead terms matching the wildcard, through a prefix query
	 */
	public List<TermTypePair> getLeadTermsByPermuTermPrefixQuery(DescriptorExpr wildCard, String typeName, int maxResults) throws StorageException {
		String rotated = rotate(wildCard);
		int star = rotated.indexOf('*');
		String prefix = (star < 0) ? rotated : rotated.substring(0, star);
		if (prefix.equals("$")) {
			// stars at both ends: any rotation starting with the longest star-free part
			prefix = "";
			for (String part : rotated.split("[*$]")) {
				if (part.length() > prefix.length()) {
					prefix = part;
				}
			}
		}
		return getMatches(new PrefixQuery(new Term(LEADERM_PERMUTERM_INDEX.PERMUTERM_FIELD, prefix)), wildCard, typeName, maxResults);
	}

	/**
	 * "head*middle*tail" becomes "tail$head*middle*": the rotations of the matching "form$" start
	 * with "tail$head". Spaces around stars are dropped (a word star may match no word) and so are
	 * escapes.
	 */
	private static String rotate(DescriptorExpr wildCard) {
		String value = wildCard.getValue().replaceAll("\\s*\\*\\s*", "*").replace("\\", "");
		int lastStar = value.lastIndexOf('*');
		return value.substring(lastStar + 1) + "$" + value.substring(0, lastStar + 1);
	}

	private List<TermTypePair> getMatches(Query permuTermQuery, DescriptorExpr wildCard, String typeName, int maxResults) throws StorageException {
		BooleanQuery query = new BooleanQuery();
		query.add(permuTermQuery, BooleanClause.Occur.MUST);
		if (typeName != null) {
			query.add(new TermQuery(new Term(LEADERM_PERMUTERM_INDEX.LEADTERM_TYPE_FIELD, typeName)), BooleanClause.Occur.MUST);
		}
		Pattern regex = Pattern.compile(WildCardUtils.wildCard2Regex(wildCard.getValue()));
		List<TermTypePair> matches = new ArrayList<TermTypePair>();
		try {
			int fetch = maxResults;
			while (true) {
				matches.clear();
				int fetched = 0;
				for (TermTypePair candidate : getQueryResult(query, fetch)) {
					fetched++;
					if (regex.matcher(candidate.getTerm()).matches()) {
						matches.add(candidate);
					}
				}
				if (matches.size() >= maxResults || fetched < fetch || fetch == Integer.MAX_VALUE) {
					break;
				}
				fetch = (fetch > Integer.MAX_VALUE / 2) ? Integer.MAX_VALUE : fetch * 2;
			}
			if (maxResults > 0 && matches.size() > maxResults) {
				matches.subList(maxResults, matches.size()).clear();
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return matches;
	}
}
