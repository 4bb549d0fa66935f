package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.category.DescriptorExpr.ExprType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Matches text-link rules such as [a + (b | c)] or [&lt;A&gt; &amp; !(d)] against term or type
 * patterns such as [a + c] or [&lt;A&gt;+&lt;B&gt;] (semantics in RuleMatcher). The types of the
 * pattern terms come from a TypeProvider.
 */
public class TLRuleMatcher extends RuleMatcher {

	/**
	 * Gives the type name of a term (null if unknown).
	 */
	public interface TypeProvider {
		/** The type of the term, or null. */
		String getTypeName(String term);

		/** Sets the type of a term; returns the previous one, or null. */
		String addTypeName(String term, String typeName);

		/** Forgets all types. */
		void clear();
	}

	/** A TypeProvider over a term-to-type map. */
	public static class MapTypeProvider implements TypeProvider {
		private final Map<String, String> termToType;

		public MapTypeProvider(Map<String, String> termToType) {
			this.termToType = termToType;
		}

		@Override
		public String getTypeName(String term) {
			return termToType.get(term);
		}

		@Override
		public String addTypeName(String term, String typeName) {
			return termToType.put(term, typeName);
		}

		@Override
		public void clear() {
			termToType.clear();
		}
	}

	private final TypeProvider typeProvider;
	private final Set<DescriptorExpr> rules = new LinkedHashSet<DescriptorExpr>();

	/** A matcher with an empty type map of its own. */
	public TLRuleMatcher() {
		this(new MapTypeProvider(new HashMap<String, String>()));
	}

	public TLRuleMatcher(TypeProvider tp) {
		this.typeProvider = tp;
	}

	/** Adds a rule to the set that match(descriptor) tries. */
	public void addRule(String rule) throws DescriptorParseException {
		rules.add(parser.parse(rule));
	}

	/** True if some added rule matches the term or type pattern. */
	public boolean match(String descriptor) throws DescriptorParseException {
		List<DescriptorExpr> slots = slotsOf(parser.parse(descriptor));
		for (DescriptorExpr rule : rules) {
			if (holds(rule, slots, typeProvider, true)) {
				return true;
			}
		}
		return false;
	}

	/** True if the rule matches the term or type pattern. */
	public boolean match(String rule, String descriptor) throws DescriptorParseException {
		return holds(parser.parse(rule), slotsOf(parser.parse(descriptor)), typeProvider, true);
	}

	/**
	 * The least number of slots a pattern needs to match the rule: "&amp;" and "+" add up their
	 * operands (negated ones too), "|" takes the least, "." counts 0 and other leaves 1.
	 */
	public int minSlotLength(DescriptorExpr tlRule) {
		switch (tlRule.type) {
		case EMPTY_SLOT:
			return 0;
		case AND:
		case SEQUENCE:
			int sum = 0;
			for (DescriptorExpr child : tlRule.children) {
				sum += minSlotLength(child);
			}
			return sum;
		case OR:
			int min = Integer.MAX_VALUE;
			for (DescriptorExpr child : tlRule.children) {
				min = Math.min(min, minSlotLength(child));
			}
			return min;
		case NOT:
		case TL:
			return minSlotLength(tlRule.children.get(0));
		default:
			return 1;
		}
	}

	/** The slots of a pattern, "." left out, terms as plain text. */
	private static List<DescriptorExpr> slotsOf(DescriptorExpr pattern) {
		DescriptorExpr body = pattern.isTL() ? pattern.children.get(0) : pattern;
		List<DescriptorExpr> slots = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr slot : body.type == ExprType.SEQUENCE ? body.children : Collections.singletonList(body)) {
			if (slot.type != ExprType.EMPTY_SLOT) {
				slots.add(new DescriptorExpr(slot.type, slot.isTerm() ? slot.getText() : slot.value));
			}
		}
		return slots;
	}
}
