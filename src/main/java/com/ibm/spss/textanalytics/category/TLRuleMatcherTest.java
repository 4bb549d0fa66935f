/*
 * Exercises TLRuleMatcher against bracketed rule and pattern strings. The strings cover +-joined
 * sequences where order counts, unordered & conjunctions, | alternatives, ! negations, type
 * references in angle brackets, and * wildcards. Before each test, setUp builds a fresh matcher on
 * TestTypeProvider, which maps a fixed set of terms to the types A to D so that rules such as <A>
 * can be resolved against plain terms. Most tests call the two-argument match directly. test_Rules
 * instead registers rules with addRule and then matches patterns alone, and test_minSlotLengthj
 * parses rules with DescriptorParser before asking for their minimum slot length.
 */
package com.ibm.spss.textanalytics.category;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TLRuleMatcherTest {
	
	/**
	 * Fixed term-to-type lookup. getTypeName returns the mapped type, or null for a term not in
	 * the map, such as p1 or something. addTypeName and clear change nothing.
	 */
	class TestTypeProvider implements TLRuleMatcher.TypeProvider {

		Map<String, String> term2type = new HashMap<String, String>();
		
		TestTypeProvider()
		{
			// The type tests depend on these exact pairs; for example, c mapping to C is what lets
			// [(a | <B>) & (<C> | d)] match [a + c].
			term2type.put("a","A");
			term2type.put("a1","A");
			term2type.put("a2","A");
			term2type.put("a3","A");
			term2type.put("b","B");
			term2type.put("b1","B");
			term2type.put("b2","B");
			term2type.put("c","C");
			term2type.put("c1","C");
			term2type.put("c2","C");
			term2type.put("d","D");
		}
		
		@Override
		public String getTypeName(String term) {
			return term2type.get(term);
		}

		@Override
		public String addTypeName(String term, String typeName) {
			return null;
		}

		@Override
		public void clear() {
		}
		
	}

	/**
	 * Replaced by setUp before every test, so rules added in one test never carry into another.
	 */
	TLRuleMatcher matcher = null;
	@Before
	public void setUp() throws Exception {
		TLRuleMatcher.TypeProvider tp = new TestTypeProvider();
		matcher = new TLRuleMatcher(tp);
	}


	@Test
	public final void test_SatifiedByTermPattern() {

		try {

			// [a+.] is expected to match the identical pattern but not [a+b].
			Assert.assertTrue(matcher.match("[a+.]","[a+.]"));
			Assert.assertFalse(matcher.match("[a+.]","[a+b]"));
			
			Assert.assertTrue(matcher.match("[a]","[a]"));
			Assert.assertFalse(matcher.match("[a]","[b]"));
			Assert.assertFalse(matcher.match("[a]","[b + c]"));
			// A single-term rule is expected to match when its term fills any one slot, in either
			// position.
			Assert.assertTrue(matcher.match("[a]","[a + b]"));
			Assert.assertTrue(matcher.match("[a]","[b + a]"));
			Assert.assertTrue(matcher.match("[(a | b)]","[a]"));
			Assert.assertTrue(matcher.match("[(a | b)]","[b]"));
			Assert.assertTrue(matcher.match("[(a | b)]","[a + c]"));
			Assert.assertTrue(matcher.match("[(a | b)]","[b + c]"));
			Assert.assertTrue(matcher.match("[(a | b)]","[a + b]"));
			Assert.assertFalse(matcher.match("[(a | b)]","[c + d]"));
			// A negation is expected to fail as soon as a listed term is present, even alongside
			// an unknown term such as something.
			Assert.assertTrue(matcher.match("[!(a)]","[d]")); 
			Assert.assertTrue(matcher.match("[!(a)]","[b + c]")); 
			Assert.assertTrue(matcher.match("[!(a | d)]","[something]"));
			Assert.assertFalse(matcher.match("[!(a | d)]","[d]"));
			Assert.assertTrue(matcher.match("[!(a | d)]","[something+else]"));
			Assert.assertFalse(matcher.match("[!(a | d)]","[d+something]"));
			// The + form is sensitive to order and length: [a + b] rejects [b + a], either term
			// alone, and the longer [a + b + c].
			Assert.assertTrue(matcher.match("[a + b]","[a + b]"));	
			Assert.assertFalse(matcher.match("[a + b]","[b + a]"));
			Assert.assertFalse(matcher.match("[a + b]","[a]"));
			Assert.assertFalse(matcher.match("[a + b]","[b]"));
			Assert.assertFalse(matcher.match("[a + b]","[a + b + c]"));
			Assert.assertTrue(matcher.match("[a + (b | c)]","[a + c]"));
			Assert.assertTrue(matcher.match("[a + (b | c)]","[a + b]"));
			Assert.assertTrue(matcher.match("[( a | b) + c]","[a + c]"));
			Assert.assertTrue(matcher.match("[( a | b) + c]","[b + c]"));
			Assert.assertTrue(matcher.match("[a + !(b | c)]","[a + d]"));		

			Assert.assertTrue(matcher.match("[!(a | b) + !(c | d)]","[e + f]"));
			// [c + a] is expected to match even though both terms appear in the negated lists,
			// which is consistent with each negation applying only to its own position.
			Assert.assertTrue(matcher.match("[!(a | b) + !(c | d)]","[c + a]"));

			Assert.assertFalse(matcher.match("[a + !(b | c)]","[a+b]"));	

			// & is expected to ignore operand order and tolerate extra slots such as c or x
			// between the operands, but every operand must be present, so [a] fails.
			Assert.assertTrue(matcher.match("[a & b]","[a + b]"));
			Assert.assertTrue(matcher.match("[b & a]","[a + b]"));
			Assert.assertTrue(matcher.match("[a & b]","[c + a + b]"));
			Assert.assertTrue(matcher.match("[a & b]","[b + c + a]"));
			Assert.assertFalse(matcher.match("[a & b]","[a]"));
			Assert.assertTrue(matcher.match("[a & (p1|p2)]","[a + p1]"));
			Assert.assertTrue(matcher.match("[(a | b) & ( c | d)]","[a + c]"));
			Assert.assertTrue(matcher.match("[(a | b) & ( c | d)]","[a + x + c]"));
			Assert.assertTrue(matcher.match("[(a | b) & ( c | d)]","[c + x + b]"));
			Assert.assertTrue(matcher.match("[(a | b) & !(c | d)]","[a + e]"));	
			Assert.assertTrue(matcher.match("[(a | b) & !(c | d)]","[e + a]"));					
		}
		catch(DescriptorParseException e)
		{
			Assert.fail(e.toString());
		}

	}

	@Test
	public final void test_TLRuleWithTypesSatifiedByTermPattern() {

		try {

			// Plain pattern terms are resolved through TestTypeProvider: d, b and c are not of
			// type A, so [!(<A>)] holds for them.
			Assert.assertTrue(matcher.match("[!(<A>)]","[d]")); 
			Assert.assertTrue(matcher.match("[!(<A>)]","[b + c]"));			
			Assert.assertTrue(matcher.match("[(a | <B>) & ( <C> | d)]","[a + c]"));			
		}
		catch(DescriptorParseException e)
		{
			Assert.fail(e.toString());
		}

	}


	@Test
	public final void test_SatifiedByTypePattern() {
		
		DescriptorParser parser = new DescriptorParser();
		
		// This catch takes any Exception, not only DescriptorParseException, and reports it as a
		// failure. Assertion errors are not Exceptions, so they still propagate.
		try {
						
			// Patterns may hold types as well. A typed slot is expected to match the same type in
			// the rule, and [<A> + <E>] satisfies the last rule even though the provider knows no
			// type E.
			Assert.assertTrue(matcher.match("[<A>]","[<A>]"));
			Assert.assertFalse(matcher.match("[!(<A>)]","[<A> + <B>]")); 
			Assert.assertTrue(matcher.match("[!(<A>)]","[<C> + <B>]"));			
			
			Assert.assertTrue(matcher.match("[<A> + <B>]","[<A> + <B>]"));	
			Assert.assertTrue(matcher.match("[<B> & <A>]","[<A> + <B>]"));
			Assert.assertTrue(matcher.match("[(<A> | <B>) & !(<C> | <D>)]","[<A> + <E>]"));			
		}
		
		catch(Exception e)
		{
			Assert.fail(e.toString());
		}

	}

	@Test
	public final void test_matchPatterns() {
		
		
		try 
		{
			Assert.assertTrue(matcher.match("[a+b]","[a+b]"));
			Assert.assertTrue(matcher.match("[<A>+<B>]","[<A>+<B>]"));
		}
		
		catch(DescriptorParseException e)
		{
			Assert.fail(e.toString());
		}
		
	}

    @Test
	public final void test_Wildcards() {
		
		
		try
		{
			// a* * is expected to match both the one-word slot a and the two-word slot apple pie,
			// but not c.
			Assert.assertTrue(matcher.match("[a* * & b]","[a + b]"));	
			Assert.assertTrue(matcher.match("[a* * & b]","[apple pie + b]"));
			Assert.assertFalse(matcher.match("[a* * & b]","[c + b]"));
			
			Assert.assertTrue(matcher.match("[*b]","[a + b]"));
			Assert.assertTrue(matcher.match("[*b]","[a + bbb]"));
			Assert.assertTrue(matcher.match("[*b*]","[a + bbb]"));
			Assert.assertTrue(matcher.match("[*b*]","[a + abc]"));
			// *b* matches a one-word slot containing b, but the two-word slots abc abd and abd abc
			// are expected to fail; with a leading * word, as in [* *b*], the two-word slot abc
			// abc matches.
			Assert.assertFalse(matcher.match("[*b*]","[a + abc abd]")); // TODO: should this be false?
			Assert.assertFalse(matcher.match("[*b*]","[a + abd abc]")); // TODO: should this be false?
			Assert.assertTrue(matcher.match("[* *b*]","[a + abc abc]"));
			
		
		}
		catch(DescriptorParseException e)
		{
			Assert.fail(e.toString());
		}
	}

	@Test
	public final void test_Rules() {
		
		
		try
		{
			// The same rule is added twice before the typed rule, so the rule set holds a
			// duplicate when the patterns below are matched.
			matcher.addRule("[a* * & b]");
			matcher.addRule("[a* * & b]");
			matcher.addRule("[<B> & <A>]");
			
			// The one-argument match checks a pattern against the rules added above. In the
			// provider, b1 and a1 carry types B and A, and [<A>] on its own is expected not to
			// match.
			Assert.assertTrue(matcher.match("[a + b]"));	
			Assert.assertTrue(matcher.match("[b1 + a1]"));
			Assert.assertTrue(matcher.match("[<A> + <B> + <C>]"));
			Assert.assertFalse(matcher.match("[<A>]"));
		
		}
		catch(DescriptorParseException e)
		{
			Assert.fail(e.toString());
		}
	}

	@Test
	public final void test_minSlotLengthj() {
		
		
		try
		{
			DescriptorParser parser = new DescriptorParser();
			
			// Worked values: the & rule with a negated type gives 2, the plain two-word term gives
			// 1, the & rule with a group gives 2, the three-part & rule with two negations gives
			// 3, and decision+. gives 1. So each &-joined part, negated or not, counts as one
			// slot, and extra words inside a part add nothing.
			DescriptorExpr tlRule = parser.parse("[* load * & !(<Positive>)]");
			Assert.assertTrue(matcher.minSlotLength(tlRule) == 2);
			
			tlRule = parser.parse("[not transparent]");
			Assert.assertTrue(matcher.minSlotLength(tlRule) == 1);

			tlRule = parser.parse("[* decision* * & (<Negative> | better | no | more)]");
			Assert.assertTrue(matcher.minSlotLength(tlRule) == 2);
			
			tlRule = parser.parse("[not clear & !(<Communication>) & !(<CareerProgression>)]");
			Assert.assertTrue(matcher.minSlotLength(tlRule) == 3);
			
			tlRule = parser.parse("[decision+.]");
			Assert.assertTrue(matcher.minSlotLength(tlRule) == 1);
		}
		catch(DescriptorParseException e)
		{
			Assert.fail(e.toString());
		}
	}


}
