package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.category.DescriptorExpr.ExprType;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses category descriptors into DescriptorExpr trees.
 * <pre>
 * descriptor := or
 * or         := and { "|" and }
 * and        := sequence { "&amp;" sequence }
 * sequence   := unary { "+" unary }               "+" only inside [ ]
 * unary      := [ "!" ] primary
 * primary    := term | "&lt;Type&gt;" | "&lt;&gt;" | "." | "(" or ")" | "[" or "]"
 * </pre>
 * A term is any run of other characters, trimmed; a backslash makes the next character part of
 * it. In a term a stand-alone "*" word may only come first or last, and a "*" inside a word
 * stands for any characters. A [ ] (text link) may not hold another [ ], nor both "&amp;" and
 * "+". The parser keeps no state between calls, so one instance can be shared.
 */
public class DescriptorParser {

	private boolean preserveBackslash = true;

	/**
	 * Whether terms keep their escaping backslashes (the default). Without them a term may no
	 * longer print in a form that parses back.
	 */
	public void setPreserveBackslash(boolean preserveBackslash) {
		this.preserveBackslash = preserveBackslash;
	}

	/**
	 * Parses a descriptor; the exception names the first syntax fault met.
	 */
	public DescriptorExpr parse(String descriptor) throws DescriptorParseException {
		Tokens tokens = new Tokens(descriptor);
		if (tokens.peek() == null) {
			throw new DescriptorParseException("Empty descriptor");
		}
		DescriptorExpr expr = parseOr(tokens);
		if (tokens.peek() != null) {
			throw tokens.error("Operator expected");
		}
		return expr;
	}

	private DescriptorExpr parseOr(Tokens tokens) throws DescriptorParseException {
		DescriptorExpr expr = parseAnd(tokens);
		while (tokens.accept("|")) {
			expr = combine(ExprType.OR, expr, parseAnd(tokens));
		}
		return expr;
	}

	private DescriptorExpr parseAnd(Tokens tokens) throws DescriptorParseException {
		DescriptorExpr expr = parseSequence(tokens);
		while (tokens.accept("&")) {
			expr = combine(ExprType.AND, expr, parseSequence(tokens));
		}
		return expr;
	}

	private DescriptorExpr parseSequence(Tokens tokens) throws DescriptorParseException {
		DescriptorExpr expr = parseUnary(tokens);
		while ("+".equals(tokens.peek())) {
			if (!tokens.inTL) {
				throw tokens.error("'+' outside [ ]");
			}
			tokens.next();
			expr = combine(ExprType.SEQUENCE, expr, parseUnary(tokens));
		}
		return expr;
	}

	private DescriptorExpr parseUnary(Tokens tokens) throws DescriptorParseException {
		if (!tokens.accept("!")) {
			return parsePrimary(tokens);
		}
		if ("!".equals(tokens.peek())) {
			throw tokens.error("Double negation");
		}
		return new DescriptorExpr(ExprType.NOT, parsePrimary(tokens));
	}

	private DescriptorExpr parsePrimary(Tokens tokens) throws DescriptorParseException {
		String token = tokens.peek();
		if (token == null || (token.length() == 1 && DescriptorExpr.OPERATOR_CHARS.indexOf(token.charAt(0)) >= 0 && !token.equals("(") && !token.equals("["))) {
			throw tokens.error("Operand expected");
		}
		if (token.equals("[") && tokens.inTL) {
			throw tokens.error("'[' inside [ ]");
		}
		tokens.next();
		if (token.equals("(")) {
			DescriptorExpr expr = parseOr(tokens);
			tokens.expect(")");
			return expr;
		}
		if (token.equals("[")) {
			tokens.inTL = true;
			DescriptorExpr body = parseOr(tokens);
			tokens.expect("]");
			tokens.inTL = false;
			if (body.contains(ExprType.AND) && body.contains(ExprType.SEQUENCE)) {
				throw new DescriptorParseException("'&' and '+' in the same [ ] in: " + tokens.descriptor);
			}
			return new DescriptorExpr(ExprType.TL, body);
		}
		if (token.startsWith("<")) {
			return token.length() == 2 ? new DescriptorExpr(ExprType.ANY_TYPE) : new DescriptorExpr(ExprType.TYPE, token.substring(1, token.length() - 1));
		}
		if (token.equals(".")) {
			return new DescriptorExpr(ExprType.EMPTY_SLOT);
		}
		String[] words = token.split("\\s+");
		int nbStarWords = 0;
		for (int i = 0; i < words.length; i++) {
			if (words[i].equals("*")) {
				nbStarWords++;
				if (i > 0 && i < words.length - 1) {
					throw new DescriptorParseException("A stand-alone '*' inside the term '" + token + "' in: " + tokens.descriptor);
				}
			}
		}
		if (nbStarWords == words.length) {
			throw new DescriptorParseException("A term made only of '*' in: " + tokens.descriptor);
		}
		return new DescriptorExpr(ExprType.TERM, preserveBackslash ? token : DescriptorExpr.unescape(token, false));
	}

	private static DescriptorExpr combine(ExprType op, DescriptorExpr left, DescriptorExpr right) {
		DescriptorExpr node = new DescriptorExpr(op);
		node.adopt(left);
		node.adopt(right);
		return node;
	}

	/**
	 * The tokens of one descriptor: single operator characters, types ("&lt;Name&gt;", "&lt;&gt;")
	 * and trimmed terms (escapes kept), with a read position.
	 */
	private static class Tokens {
		final String descriptor;
		final List<String> list = new ArrayList<String>();
		int position = 0;
		boolean inTL = false;

		Tokens(String descriptor) throws DescriptorParseException {
			this.descriptor = descriptor;
			StringBuilder term = new StringBuilder();
			for (int i = 0; i < descriptor.length(); i++) {
				char c = descriptor.charAt(i);
				if (c == '\\' && i + 1 < descriptor.length()) {
					term.append(c).append(descriptor.charAt(++i));
				} else if (DescriptorExpr.OPERATOR_CHARS.indexOf(c) < 0) {
					term.append(c);
				} else {
					addTerm(term);
					if (c == '<') {
						int end = descriptor.indexOf('>', i);
						if (end < 0) {
							throw new DescriptorParseException("'>' missing in: " + descriptor);
						}
						String typeName = descriptor.substring(i + 1, end).trim();
						if (typeName.indexOf('*') >= 0) {
							throw new DescriptorParseException("'*' in the type <" + typeName + "> in: " + descriptor);
						}
						list.add("<" + typeName + ">");
						i = end;
					} else {
						list.add(String.valueOf(c));
					}
				}
			}
			addTerm(term);
		}

		private void addTerm(StringBuilder term) {
			String text = term.toString().trim();
			if (!text.isEmpty()) {
				list.add(text);
			}
			term.setLength(0);
		}

		String peek() {
			return position < list.size() ? list.get(position) : null;
		}

		void next() {
			position++;
		}

		boolean accept(String operator) {
			if (!operator.equals(peek())) {
				return false;
			}
			position++;
			return true;
		}

		void expect(String operator) throws DescriptorParseException {
			if (!accept(operator)) {
				throw error("'" + operator + "' expected");
			}
		}

		DescriptorParseException error(String fault) {
			String token = peek();
			return new DescriptorParseException(fault + (token == null ? " at the end" : " at '" + token + "'") + " in: " + descriptor);
		}
	}
}
