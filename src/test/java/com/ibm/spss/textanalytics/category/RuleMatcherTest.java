package com.ibm.spss.textanalytics.category;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * What the first-commit tests leave open: boolean rules against a document's term and type sets,
 * TL rules against index term patterns, and the references that the SPSSML export registers for
 * the term-model builder.
 */
public class RuleMatcherTest {

	private RuleMatcher matcher = new RuleMatcher();

	private boolean satisfied(String rule, Set<String> terms, Set<String> types) throws DescriptorParseException {
		return matcher.isSatisfiedBy(matcher.parser.parse(rule), terms, types);
	}

	@Test
	public void test_isSatisfiedBy() throws DescriptorParseException {
		Set<String> terms = new HashSet<String>(Arrays.asList("pizza", "tomato sauce", "m & m"));
		Set<String> types = new HashSet<String>(Arrays.asList("Food"));
		Assert.assertTrue(satisfied("pizza & (salad | * sauce)", terms, types));
		Assert.assertFalse(satisfied("pizza & !(<Food>)", terms, types));
		// an escaped operator matches the raw term; a type slot is not a term
		Assert.assertTrue(satisfied("m \\& m & !(Food)", terms, types));
		// term sets cannot decide a TL
		Assert.assertFalse(satisfied("[pizza]", terms, types));
	}

	@Test
	public void test_TLisSatisfiedBy() throws DescriptorParseException {
		Map<String, String> termToType = new HashMap<String, String>();
		termToType.put("good", "Positive");
		DescriptorExpr rule = matcher.parser.parse("[pizza + !(more | better)] & ![<Negative> & pizza]");
		// "+" is ordered
		Assert.assertFalse(matcher.TLisSatisfiedBy(rule, Arrays.asList("good_+_pizza".split("_\\+_")), termToType));
		Assert.assertTrue(matcher.TLisSatisfiedBy(rule, Arrays.asList("pizza_+_good".split("_\\+_")), termToType));
		Assert.assertFalse(matcher.TLisSatisfiedBy(rule, Arrays.asList("pizza_+_more".split("_\\+_")), termToType));
		Assert.assertTrue(matcher.TLisSatisfiedBy(matcher.parser.parse("[pizza + <Positive>]"), Arrays.asList("pizza", "good"), termToType));
	}

	@Test
	public void test_toSPSSML_v17_references() throws DescriptorParseException {
		DescriptorExpr.TermAndTypeReferencesWithIds ctx = new DescriptorExpr.TermAndTypeReferencesWithIds();
		String xml = matcher.parser.parse("[* food* * & !(* idea * | m \\& m | <Pos>)]").toSPSSML_v17(ctx);
		Assert.assertEquals("<descriptors id=\"desc1\" op=\"TL\"><descriptors id=\"desc2\" op=\"AND\">"
				+ "<sd s=\"food\" wStar=\"BOTH\" aStar=\"END\"/><descriptors id=\"desc3\" op=\"NOT\"><descriptors id=\"desc4\" op=\"OR\">"
				+ "<sd s=\"idea\" wStar=\"BOTH\"/><td t=\"t1\"/><yd y=\"y1\"/></descriptors></descriptors></descriptors></descriptors>", xml);
		Assert.assertEquals("[m & m]", ctx.getTerms().toString());
		Assert.assertEquals("[Pos]", ctx.getTypeDescriptors().toString());
		Assert.assertEquals("[* food* *, * idea *]", ctx.getWildCards().toString());
		Assert.assertEquals("[* idea *, m \\& m]", ctx.getNegatedTermsInTLs().toString());
	}
}
