package com.ibm.spss.textanalytics.lucene;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

import com.ibm.spss.textanalytics.StorageException;

/**
 * Lucene helpers: boolean concept expressions and numeric terms.
 */
public class LuceneUtils {
	private static final Pattern OPERATOR = Pattern.compile("<AND>|<OR>|<NOT>|\\(|\\)");

	/**
	 * Converts an expression over whole index terms of a field into a query, e.g.
	 * "apple pie &lt;AND&gt; &lt;NOT&gt; (cream &lt;OR&gt; brandy)". &lt;NOT&gt; binds tightest,
	 * then &lt;AND&gt;, then &lt;OR&gt;; brackets group. Each operand is one term, spaces inside it
	 * kept and around it trimmed; an operand holding "*" is a wildcard over the terms ("*apple
	 * pie"). A negation alone matches every document without the term.
	 * 
	 * @throws StorageException
	 *             if the expression is malformed (missing term, unbalanced bracket)
	 */
	public static Query convertToBoolQuery(String field, String expr) throws StorageException {
		List<String> tokens = new ArrayList<String>();
		Matcher m = OPERATOR.matcher(expr);
		int last = 0;
		while (m.find()) {
			addOperand(tokens, expr.substring(last, m.start()));
			tokens.add(m.group());
			last = m.end();
		}
		addOperand(tokens, expr.substring(last));
		ExprParser parser = new ExprParser(field, expr, tokens);
		Query query = parser.parseOr();
		if (parser.pos < tokens.size()) {
			throw new StorageException("Unexpected '" + tokens.get(parser.pos) + "' in expression: " + expr);
		}
		return query;
	}

	private static void addOperand(List<String> tokens, String text) {
		if (!text.trim().isEmpty()) {
			tokens.add(text.trim());
		}
	}

	/**
	 * Recursive descent over the operator and term tokens.
	 */
	private static class ExprParser {
		private final String field;
		private final String expr;
		private final List<String> tokens;
		private int pos = 0;

		ExprParser(String field, String expr, List<String> tokens) {
			this.field = field;
			this.expr = expr;
			this.tokens = tokens;
		}

		private boolean accept(String operator) {
			if (pos < tokens.size() && tokens.get(pos).equals(operator)) {
				pos++;
				return true;
			}
			return false;
		}

		Query parseOr() throws StorageException {
			Query first = parseAnd();
			if (pos >= tokens.size() || !tokens.get(pos).equals("<OR>")) {
				return first;
			}
			BooleanQuery query = new BooleanQuery();
			query.add(first, BooleanClause.Occur.SHOULD);
			while (accept("<OR>")) {
				query.add(parseAnd(), BooleanClause.Occur.SHOULD);
			}
			return query;
		}

		private Query parseAnd() throws StorageException {
			BooleanQuery query = new BooleanQuery();
			boolean hasPositive = false;
			do {
				boolean negated = false;
				while (accept("<NOT>")) {
					negated = !negated;
				}
				query.add(parseOperand(), negated ? BooleanClause.Occur.MUST_NOT : BooleanClause.Occur.MUST);
				hasPositive |= !negated;
			} while (accept("<AND>"));
			if (!hasPositive) {
				// a query of negations only matches nothing without a positive clause
				query.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
			}
			return query.clauses().size() == 1 ? query.clauses().get(0).getQuery() : query;
		}

		private Query parseOperand() throws StorageException {
			if (accept("(")) {
				Query query = parseOr();
				if (!accept(")")) {
					throw new StorageException("Missing ')' in expression: " + expr);
				}
				return query;
			}
			if (pos >= tokens.size() || OPERATOR.matcher(tokens.get(pos)).matches()) {
				throw new StorageException("Missing term at position " + pos + " of expression: " + expr);
			}
			String term = tokens.get(pos++);
			if (term.contains("*")) {
				// only '*' is a wildcard: escape the other characters WildcardQuery reads
				return new WildcardQuery(new Term(field, term.replace("\\", "\\\\").replace("?", "\\?")));
			}
			return new TermQuery(new Term(field, term));
		}
	}

	/**
	 * The indexed term of a long value: prefix coded with shift 0, as a LongField indexes it.
	 */
	public static BytesRef longToBytesRef(long value) {
		BytesRef bytes = new BytesRef(NumericUtils.BUF_SIZE_LONG);
		NumericUtils.longToPrefixCoded(value, 0, bytes);
		return bytes;
	}
}
