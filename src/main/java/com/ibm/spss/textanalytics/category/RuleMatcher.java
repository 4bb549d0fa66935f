package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.category.DescriptorExpr.ExprType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates parsed descriptors against slots: the terms and types of a document, or the slots of
 * a term pattern. A leaf holds if some slot matches it; "&amp;", "|" and "!" combine these. A
 * "+" sequence holds if its elements, "." left out, match the slots one to one and in order. A
 * term matches a term slot with the same text, a wildcard a term slot it covers (see
 * WildCardUtils), "&lt;T&gt;" a type slot T or a term slot of type T, "&lt;&gt;" any slot.
 */
public class RuleMatcher {

	/** Parses the rules and descriptors to match. */
	public DescriptorParser parser = new DescriptorParser();

	/**
	 * True if a document with these terms and types satisfies the rule. A TL cannot be decided
	 * from these sets: it does not hold.
	 */
	public boolean isSatisfiedBy(DescriptorExpr rule, Set<String> terms, Set<String> types) {
		List<DescriptorExpr> slots = new ArrayList<DescriptorExpr>();
		for (String term : terms) {
			slots.add(new DescriptorExpr(ExprType.TERM, term));
		}
		for (String type : types) {
			slots.add(new DescriptorExpr(ExprType.TYPE, type));
		}
		return holds(rule, slots, null, false);
	}

	/**
	 * True if a term pattern with these slot terms satisfies the TL rule (or a rule over TLs);
	 * termToType gives the types of the terms.
	 */
	public boolean TLisSatisfiedBy(DescriptorExpr tlRule, List<String> slots, Map<String, String> termToType) {
		List<DescriptorExpr> slotExprs = new ArrayList<DescriptorExpr>();
		for (String slot : slots) {
			slotExprs.add(new DescriptorExpr(ExprType.TERM, slot));
		}
		return holds(tlRule, slotExprs, new TLRuleMatcher.MapTypeProvider(termToType), true);
	}

	/**
	 * Slots are term leaves holding plain text and type leaves; typeProvider (may be null) gives
	 * the types of term slots.
	 */
	boolean holds(DescriptorExpr expr, List<DescriptorExpr> slots, TLRuleMatcher.TypeProvider typeProvider, boolean slotsArePattern) {
		switch (expr.type) {
		case AND:
			for (DescriptorExpr child : expr.children) {
				if (!holds(child, slots, typeProvider, slotsArePattern)) {
					return false;
				}
			}
			return true;
		case OR:
			for (DescriptorExpr child : expr.children) {
				if (holds(child, slots, typeProvider, slotsArePattern)) {
					return true;
				}
			}
			return false;
		case NOT:
			return !holds(expr.children.get(0), slots, typeProvider, slotsArePattern);
		case TL:
			return slotsArePattern && holds(expr.children.get(0), slots, typeProvider, true);
		case SEQUENCE:
			List<DescriptorExpr> elements = new ArrayList<DescriptorExpr>();
			for (DescriptorExpr child : expr.children) {
				if (child.type != ExprType.EMPTY_SLOT) {
					elements.add(child);
				}
			}
			if (elements.size() != slots.size()) {
				return false;
			}
			for (int i = 0; i < slots.size(); i++) {
				if (!holds(elements.get(i), slots.subList(i, i + 1), typeProvider, true)) {
					return false;
				}
			}
			return true;
		default:
			for (DescriptorExpr slot : slots) {
				if (matches(expr, slot, typeProvider)) {
					return true;
				}
			}
			return false;
		}
	}

	private static boolean matches(DescriptorExpr leaf, DescriptorExpr slot, TLRuleMatcher.TypeProvider typeProvider) {
		switch (leaf.type) {
		case TERM:
			return slot.type == ExprType.TERM
					&& (leaf.isWildCard() ? leaf.getWildCardPattern().matcher(slot.value).matches() : leaf.getText().equals(slot.value));
		case TYPE:
			String slotType = slot.type == ExprType.TYPE ? slot.value
					: slot.type == ExprType.TERM && typeProvider != null ? typeProvider.getTypeName(slot.value) : null;
			return leaf.value.equals(slotType);
		case ANY_TYPE:
			return true;
		default:
			return false;
		}
	}
}
