package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.utils.WildCardUtils;
import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A node of a parsed category descriptor (see DescriptorParser): a leaf (a term, possibly a
 * wildcard, a type, the any-type slot "<>" or the empty slot ".") or an operator (AND, OR, NOT,
 * SEQUENCE, TL) over its children. toString() gives the normal form, which parses back to the
 * same tree. The rewrite methods change the receiver in place.
 */
public class DescriptorExpr {

	/**
	 * Node kinds: the operators, whose names toStringAsLisp prints, then the leaves.
	 */
	public enum ExprType {
		AND, OR, NOT, SEQUENCE, TL, TERM, TYPE, ANY_TYPE, EMPTY_SLOT
	}

	/** Characters that are operators of the descriptor language unless a backslash precedes them. */
	static final String OPERATOR_CHARS = "&|!()[]+<>";

	/**
	 * Terms (with their escapes removed), type names, wildcards and negated terms of TLs that a
	 * set of descriptors refers to.
	 */
	public static class TermAndTypeReferences {
		protected Set<String> terms = new LinkedHashSet<String>();
		protected Set<String> typeDescriptors = new LinkedHashSet<String>();
		protected Set<DescriptorExpr> wildCards = new LinkedHashSet<DescriptorExpr>();
		protected Set<DescriptorExpr> negatedTermsInTLs = new LinkedHashSet<DescriptorExpr>();

		/** The plain terms referred to. */
		public Set<String> getTerms() {
			return terms;
		}

		/** The names (without "< >") of the types referred to. */
		public Set<String> getTypeDescriptors() {
			return typeDescriptors;
		}

		/** The wildcard leaves referred to. */
		public Collection<DescriptorExpr> getWildCards() {
			return wildCards;
		}

		/** The term and wildcard leaves under a NOT inside a TL. */
		public Collection<DescriptorExpr> getNegatedTermsInTLs() {
			return negatedTermsInTLs;
		}
	}

	/**
	 * References that also number terms (t1, t2, ...), types (y1, y2, ...) and the descriptor
	 * nodes written by toSPSSML_v17 (desc1, desc2, ...), across all the descriptors written with it.
	 */
	public static class TermAndTypeReferencesWithIds extends TermAndTypeReferences {
		private Map<String, String> termIds = new HashMap<String, String>();
		private Map<String, String> typeIds = new HashMap<String, String>();
		private int nbDescriptorNodes = 0;

		/** Adds a term if it is new; returns its id. */
		public String addTerm(String term) {
			String id = termIds.get(term);
			if (id == null) {
				id = "t" + (termIds.size() + 1);
				termIds.put(term, id);
				terms.add(term);
			}
			return id;
		}

		/** Returns the id of a type name, numbering it if it is new. */
		public String getOrCreateTypeId(String typeName) {
			String id = typeIds.get(typeName);
			if (id == null) {
				id = "y" + (typeIds.size() + 1);
				typeIds.put(typeName, id);
			}
			return id;
		}
	}

	ExprType type;
	/** Term text as written (escapes kept), or type name; null for the other kinds. */
	String value;
	List<DescriptorExpr> children = new ArrayList<DescriptorExpr>();
	private Pattern wildCardPattern;

	DescriptorExpr(ExprType type) {
		this.type = type;
	}

	DescriptorExpr(ExprType type, String value) {
		this.type = type;
		this.value = value;
	}

	DescriptorExpr(ExprType type, DescriptorExpr child) {
		this.type = type;
		children.add(child);
	}

	/**
	 * Adds a child, taking over its children when it has this node's operator.
	 */
	void adopt(DescriptorExpr child) {
		if (child.type == type) {
			children.addAll(child.children);
		} else {
			children.add(child);
		}
	}

	/** True if this tree holds a node of the given kind. */
	boolean contains(ExprType kind) {
		if (type == kind) {
			return true;
		}
		for (DescriptorExpr child : children) {
			if (child.contains(kind)) {
				return true;
			}
		}
		return false;
	}

	/** The term text with its escapes removed. */
	String getText() {
		return unescape(value, false);
	}

	/** The pattern a whole term must match to fit this wildcard. */
	Pattern getWildCardPattern() {
		if (wildCardPattern == null) {
			wildCardPattern = Pattern.compile(WildCardUtils.wildCard2Regex(value));
		}
		return wildCardPattern;
	}

	@Override
	public String toString() {
		switch (type) {
		case TERM:
			return value;
		case TYPE:
			return "<" + value + ">";
		case ANY_TYPE:
			return "<>";
		case EMPTY_SLOT:
			return ".";
		case NOT:
			return "!(" + children.get(0) + ")";
		case TL:
			return "[" + children.get(0) + "]";
		default:
			String separator = type == ExprType.SEQUENCE ? "+" : type == ExprType.AND ? " & " : " | ";
			StringBuilder sb = new StringBuilder();
			for (DescriptorExpr child : children) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				boolean inParentheses = child.type != type && (child.type == ExprType.AND || child.type == ExprType.OR);
				sb.append(inParentheses ? "(" + child + ")" : child.toString());
			}
			return sb.toString();
		}
	}

	/**
	 * The tree in prefix form, e.g. (TL (SEQUENCE food (OR tasty good))); leaves print as in
	 * toString().
	 */
	public String toStringAsLisp() {
		if (isLeaf()) {
			return toString();
		}
		StringBuilder sb = new StringBuilder("(").append(type.name());
		for (DescriptorExpr child : children) {
			sb.append(' ').append(child.toStringAsLisp());
		}
		return sb.append(')').toString();
	}

	/**
	 * True for an expression, or a string, with the same normal form.
	 */
	@Override
	public boolean equals(Object other) {
		return (other instanceof DescriptorExpr || other instanceof String) && toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/** True if both expressions have the same tree. */
	public boolean isEquivalentTo(DescriptorExpr other) {
		return equals(other);
	}

	/** True for a term leaf, wildcards included. */
	public boolean isTerm() {
		return type == ExprType.TERM;
	}

	/** True for a term leaf holding an unescaped "*". */
	public boolean isWildCard() {
		return isTerm() && indexOfUnescaped(value, "*") >= 0;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public boolean isTL() {
		return type == ExprType.TL;
	}

	/** True for a TL of plain terms joined by "+", such as [food+.] or [food+meal+good]. */
	public boolean isTermPattern() {
		return isPattern(ExprType.TERM);
	}

	/**
	 * True unless this is a plain term, a type, a term pattern or a type pattern such as
	 * [<Unknown>+<Positive>].
	 */
	public boolean isCategoryRule() {
		return !(isTerm() && !isWildCard()) && type != ExprType.TYPE && !isTermPattern() && !isPattern(ExprType.TYPE);
	}

	private boolean isPattern(ExprType kind) {
		if (!isTL() || children.get(0).type != ExprType.SEQUENCE) {
			return false;
		}
		for (DescriptorExpr slot : children.get(0).children) {
			if (slot.type != ExprType.EMPTY_SLOT && (slot.type != kind || slot.isWildCard())) {
				return false;
			}
		}
		return true;
	}

	/** The wildcard text as written, e.g. "* apple* *". */
	public String getValue() {
		return value;
	}

	/** The wildcard text without its stars and escapes, e.g. "apple" for "* apple* *". */
	public String getWildCardFreeForm() {
		return unescape(value, true).trim().replaceAll("\\s+", " ");
	}

	/** True if the wildcard starts with a stand-alone "*" (any words before). */
	public boolean isWStarSTART() {
		return value.startsWith("* ");
	}

	/** True if the wildcard ends with a stand-alone "*" (any words after). */
	public boolean isWStarEND() {
		return value.endsWith(" *");
	}

	/** True if the first word that is not a stand-alone "*" starts with "*". */
	public boolean isAStarSTART() {
		return withoutWStars().startsWith("*");
	}

	/** True if the last word that is not a stand-alone "*" ends with an unescaped "*". */
	public boolean isAStarEND() {
		String core = withoutWStars();
		return core.endsWith("*") && !core.endsWith("\\*");
	}

	private String withoutWStars() {
		String core = value;
		if (isWStarSTART()) {
			core = core.substring(2);
		}
		if (isWStarEND()) {
			core = core.substring(0, core.length() - 2);
		}
		return core.trim();
	}

	/** The TL nodes, in order. */
	public List<DescriptorExpr> getTLsR() {
		List<DescriptorExpr> tls = new ArrayList<DescriptorExpr>();
		collect(tls, ExprType.TL, false, false);
		return tls;
	}

	/** The term leaves, negated ones included; wildcards only if alsoIncludeWildcards. */
	public List<DescriptorExpr> getTermsR(boolean alsoIncludeWildcards) {
		List<DescriptorExpr> terms = new ArrayList<DescriptorExpr>();
		collect(terms, ExprType.TERM, alsoIncludeWildcards, false);
		return terms;
	}

	/** The term leaves outside any NOT; wildcards only if alsoIncludeWildcards. */
	public List<DescriptorExpr> getTermsNonNegatedR(boolean alsoIncludeWildcards) {
		List<DescriptorExpr> terms = new ArrayList<DescriptorExpr>();
		collect(terms, ExprType.TERM, alsoIncludeWildcards, true);
		return terms;
	}

	/** The type leaves outside any NOT, in their "<Type>" form. */
	public Collection<String> getTypeFormsNonNegatedR() {
		List<DescriptorExpr> types = new ArrayList<DescriptorExpr>();
		collect(types, ExprType.TYPE, false, true);
		List<String> forms = new ArrayList<String>();
		for (DescriptorExpr typeExpr : types) {
			forms.add(typeExpr.toString());
		}
		return forms;
	}

	/** The wildcard leaves. */
	public List<DescriptorExpr> getWildCardsR() {
		List<DescriptorExpr> wildCards = getTermsR(true);
		wildCards.removeAll(getTermsR(false));
		return wildCards;
	}

	/**
	 * Adds the texts of the term leaves (plain terms without escapes; wildcards as written, only if
	 * alsoIncludeWildcards) to termLeaves and the type leaves, as "<Type>", to typeLeaves.
	 */
	public void getLeavesByKindR(Set<String> termLeaves, Set<String> typeLeaves, boolean alsoIncludeWildcards) {
		for (DescriptorExpr term : getTermsR(alsoIncludeWildcards)) {
			termLeaves.add(term.isWildCard() ? term.value : term.getText());
		}
		List<DescriptorExpr> types = new ArrayList<DescriptorExpr>();
		collect(types, ExprType.TYPE, false, false);
		for (DescriptorExpr typeExpr : types) {
			typeLeaves.add(typeExpr.toString());
		}
	}

	/** The term leaves under a NOT inside a TL; wildcards only if alsoIncludeWildcards. */
	public Collection<DescriptorExpr> getNegatedTermsinTL(boolean alsoIncludeWildcards) {
		List<DescriptorExpr> terms = new ArrayList<DescriptorExpr>();
		collectNegatedTerms(terms, alsoIncludeWildcards, false, false);
		return terms;
	}

	private void collect(List<DescriptorExpr> nodes, ExprType kind, boolean alsoIncludeWildcards, boolean skipNegated) {
		if (type == kind && (alsoIncludeWildcards || !isWildCard())) {
			nodes.add(this);
		}
		if (type == ExprType.NOT && skipNegated) {
			return;
		}
		for (DescriptorExpr child : children) {
			child.collect(nodes, kind, alsoIncludeWildcards, skipNegated);
		}
	}

	private void collectNegatedTerms(List<DescriptorExpr> terms, boolean alsoIncludeWildcards, boolean inTL, boolean negated) {
		inTL |= type == ExprType.TL;
		negated |= inTL && type == ExprType.NOT;
		if (negated && isTerm() && (alsoIncludeWildcards || !isWildCard())) {
			terms.add(this);
		}
		for (DescriptorExpr child : children) {
			child.collectNegatedTerms(terms, alsoIncludeWildcards, inTL, negated);
		}
	}

	/**
	 * Turns an OR of TLs, whose bodies are op nodes (SEQUENCE or AND) of the same length that
	 * differ only in their last element, into one TL whose last element is the OR of those:
	 * [food + tasty] | [food + good] becomes [food+(tasty | good)]. Anything else is left as it is.
	 */
	public void leftFactorizeTL(ExprType op) {
		if (type != ExprType.OR) {
			return;
		}
		List<DescriptorExpr> first = null;
		DescriptorExpr lastElements = new DescriptorExpr(ExprType.OR);
		for (DescriptorExpr child : children) {
			if (!child.isTL() || child.children.get(0).type != op) {
				return;
			}
			List<DescriptorExpr> body = child.children.get(0).children;
			if (first == null) {
				first = body;
			} else if (body.size() != first.size() || !body.subList(0, body.size() - 1).equals(first.subList(0, first.size() - 1))) {
				return;
			}
			lastElements.adopt(body.get(body.size() - 1));
		}
		DescriptorExpr body = new DescriptorExpr(op);
		body.children.addAll(first.subList(0, first.size() - 1));
		body.children.add(lastElements);
		become(new DescriptorExpr(ExprType.TL, body));
	}

	/** Applies leftFactorizeTL(SEQUENCE) to every node, bottom-up. */
	public void factorizeTL_R() {
		for (DescriptorExpr child : children) {
			child.factorizeTL_R();
		}
		leftFactorizeTL(ExprType.SEQUENCE);
	}

	/**
	 * Drops from every AND and OR the children that a later child repeats; a node left with one
	 * child is replaced by it.
	 */
	public void reduceRedundancyR() {
		for (DescriptorExpr child : children) {
			child.reduceRedundancyR();
		}
		if (type == ExprType.AND || type == ExprType.OR) {
			for (int i = 0; i < children.size();) {
				if (children.subList(i + 1, children.size()).contains(children.get(i))) {
					children.remove(i);
				} else {
					i++;
				}
			}
			if (children.size() == 1) {
				become(children.get(0));
			}
		}
	}

	/**
	 * Replaces the leaves equivalent to leaf by a copy of branch (only the first one if
	 * firstOnly).
	 */
	public void replaceLeafByBranch(DescriptorExpr leaf, DescriptorExpr branch, boolean firstOnly) {
		replace(leaf, branch, firstOnly);
	}

	private boolean replace(DescriptorExpr leaf, DescriptorExpr branch, boolean firstOnly) {
		if (isLeaf()) {
			if (!equals(leaf)) {
				return false;
			}
			become(branch.copy());
			return true;
		}
		boolean replaced = false;
		for (DescriptorExpr child : children) {
			if (child.replace(leaf, branch, firstOnly)) {
				replaced = true;
				if (firstOnly) {
					break;
				}
			}
		}
		return replaced;
	}

	private DescriptorExpr copy() {
		DescriptorExpr copy = new DescriptorExpr(type, value);
		for (DescriptorExpr child : children) {
			copy.children.add(child.copy());
		}
		return copy;
	}

	private void become(DescriptorExpr other) {
		type = other.type;
		value = other.value;
		children = other.children;
		wildCardPattern = null;
	}

	/**
	 * The descriptor in SPSSML v17: nested descriptors elements with op and numbered ids, td
	 * (term id), yd (type id) and sd (wildcard free form and star positions) leaves; "." and "<>"
	 * write nothing. Registers the terms, types, wildcards and negated TL terms in ctx.
	 */
	public String toSPSSML_v17(TermAndTypeReferencesWithIds ctx) {
		StringBuilder sb = new StringBuilder();
		writeSPSSML(sb, ctx);
		return sb.toString();
	}

	private void writeSPSSML(StringBuilder sb, TermAndTypeReferencesWithIds ctx) {
		switch (type) {
		case TERM:
			if (isWildCard()) {
				ctx.wildCards.add(this);
				sb.append("<sd s=\"").append(XMLUtils.encodeHTMLCharacters(getWildCardFreeForm())).append('"');
				appendStarPositions(sb, "wStar", isWStarSTART(), isWStarEND());
				appendStarPositions(sb, "aStar", isAStarSTART(), isAStarEND());
				sb.append("/>");
			} else {
				sb.append("<td t=\"").append(ctx.addTerm(getText())).append("\"/>");
			}
			break;
		case TYPE:
			ctx.typeDescriptors.add(value);
			sb.append("<yd y=\"").append(ctx.getOrCreateTypeId(value)).append("\"/>");
			break;
		case ANY_TYPE:
		case EMPTY_SLOT:
			break;
		default:
			sb.append("<descriptors id=\"desc").append(++ctx.nbDescriptorNodes).append("\" op=\"").append(type.name()).append("\">");
			if (type == ExprType.TL) {
				ctx.negatedTermsInTLs.addAll(getNegatedTermsinTL(true));
				// a TL holds an operator node, so a single slot goes into an AND
				DescriptorExpr body = children.get(0);
				(body.isLeaf() ? new DescriptorExpr(ExprType.AND, body) : body).writeSPSSML(sb, ctx);
			} else {
				for (DescriptorExpr child : children) {
					child.writeSPSSML(sb, ctx);
				}
			}
			sb.append("</descriptors>");
		}
	}

	private static void appendStarPositions(StringBuilder sb, String attribute, boolean start, boolean end) {
		if (start || end) {
			sb.append(' ').append(attribute).append("=\"").append(start && end ? "BOTH" : start ? "START" : "END").append('"');
		}
	}

	/**
	 * Term pattern as stored in the TLA index ("a_+_b", or "a" for one slot) to normal form
	 * ("[a+b]", "[a+.]"); operator characters in the terms are escaped.
	 */
	public static String luceneTermPatternToNormalForm(String termPattern) {
		String[] slots = termPattern.split("_\\+_");
		StringBuilder sb = new StringBuilder("[");
		for (String slot : slots) {
			if (sb.length() > 1) {
				sb.append('+');
			}
			sb.append(backslashOperatorChars(slot));
		}
		if (slots.length == 1) {
			sb.append("+.");
		}
		return sb.append(']').toString();
	}

	/**
	 * Term pattern in normal form ("[a+b]", "[a+.]"; brackets optional) to the TLA index form
	 * ("a_+_b", "a"). Escapes are kept.
	 */
	public static String normalFormTermPatternToLuceneForm(String termPattern) {
		String s = termPattern.trim();
		if (s.startsWith("[") && s.endsWith("]")) {
			s = s.substring(1, s.length() - 1);
		}
		List<String> slots = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '+') {
				slots.add(s.substring(start, i).trim());
				start = i + 1;
			} else if (s.charAt(i) == '\\') {
				i++;
			}
		}
		if (slots.size() > 1 && slots.get(slots.size() - 1).equals(".")) {
			slots.remove(slots.size() - 1);
		}
		return String.join("_+_", slots);
	}

	/**
	 * Escapes the parentheses of a plain term ("music (rock)" gives "music \(rock\)"); a string
	 * with other operators is an expression and is returned as it is.
	 */
	public static String backslashParentheses(String s) {
		return indexOfUnescaped(s, "&|![]+<>") >= 0 ? s : escapeUnescaped(s, "()");
	}

	/** Escapes the operator characters of a raw term, so that it parses as one term. */
	public static String backslashOperatorChars(String s) {
		return escapeUnescaped(s, OPERATOR_CHARS);
	}

	private static String escapeUnescaped(String s, String chars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				sb.append(c).append(s.charAt(++i));
			} else {
				if (chars.indexOf(c) >= 0) {
					sb.append('\\');
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static int indexOfUnescaped(String s, String chars) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				i++;
			} else if (chars.indexOf(c) >= 0) {
				return i;
			}
		}
		return -1;
	}

	/** The text with its escapes removed, and its unescaped stars too if dropStars. */
	static String unescape(String s, boolean dropStars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				sb.append(s.charAt(++i));
			} else if (c != '*' || !dropStars) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
