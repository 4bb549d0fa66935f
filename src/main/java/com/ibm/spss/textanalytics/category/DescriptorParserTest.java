/*
 * Runs DescriptorParser over many rule strings and checks the DescriptorExpr trees it returns. The
 * rules cover plain terms, star wildcards, <type> references, boolean & | ! combinations and
 * bracketed text links whose slots are joined by +. Each test either expects parse to succeed and
 * compares toString or toStringAsLisp with fixed text, or expects DescriptorParseException for
 * malformed input. The helpers parseAndCheck, checkRuleSyntax and parseRule turn a thrown parse
 * exception into a JUnit failure. Later tests call the tree's query, rewrite, classification and
 * XML methods on parsed results and assert what they return.
 */
package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DescriptorParserTest {

	/**
	 * Used by every parse call within a test; JUnit 4 builds a new test object for each test
	 * method, so the parser replaced in testParse_TL_Complex_NOT does not carry into other tests.
	 */
	private DescriptorParser parser = new DescriptorParser();
	
	/**
	 * Runs before each test but does nothing, because the field initializer already builds the
	 * parser.
	 */
	@Before
	public void setUp() throws Exception {
	}

	@Test
	public final void testParse_Syntax() {
		
		// Each string must parse to a non-null result. Stars may be attached to a term or stand
		// apart from it. An & and an | may be mixed without parentheses, as in (t1 | t2 & t3). A
		// text link may hold a . or <> slot placeholder.
		String rules[] = 
			{ 
			//Terms
			"t", "!t", "(t)", "(!t)", 
			"<y>", "(<y>)", "!<y>", "(!<y>)", 
			"*term", "*term*", "term*", "* term*", "* term* *", "* *term*", "term* *", "* *term* *", 
			//Boolean 
			"t1 | t2", "(t1 | t2)", "(t1 & t2)", "(t1 & (t2))", "(t1 | (t2))", 
			"!t1", "!(t1 & t2)", "!(!t1 & t2)", 
			"(t1 | t2 | t3)", "(t1 | t2 & t3)", "((t1 | t2) & t3)", "([t1 | t2] & t3)", 
			"(t1 & t2 & !t3)", 
			"(t1 & (t2 & t3))", "((t1 & t2) & t3)", 
			//Text Link
			"[t]", "([t])", 
			"[t + .]", 
			"[!t]", "![t]",
			"[<type>]", 
			"[(t)]", "[(<type>)]", 
			"[t1 + <>]", "[t1 + <Type>]", 
			"[t1 | t2]", "([t1 | t2])", 
			"[t1 & t2]", "([t1 & t2])", 
			"(![t1 & t2])", "([t1 & !t2])", 
			"[t1 & !(* t2* * )]", "[t1 & !* t2* *]", "[t1 & (!* t2* *)]", 
			"[t1 | t2 | t3]", 
			"(!t1 & t2 & t3)", 
			"(t1 & !t2 & t3)", 
			"[t1 & !t2 & t3]", "[t1 & !t2 & t3]", 
			"[<Unknown> + like + <>]", 
			
			//Complex - Parens inside Brackets
			"t1 | [t2 & t3]", "(t1 | [t2 & t3])",
			"[t2 & t3] | t1", "[t2 & t3] & t1",

			"[t1 + t2]",
			"[t1 + .]", "[t1 + <>]", 
			"[t1 + t2 + t3]",  
			"[<y1> + <y2>]", 
			//complex
			"([t1 + t2])", 
			"[(t1 | t2) + t3]",
			"[ t1 + (t2 | t3)]",
			"[t1 + (t2 + t3)]",
			"[t1 + !t2]",
			"[t1 + !t2 + t3]", 
			"[t1 + !(t2|t3)]", 

			"[$1 than+personal cassette player]",
			};
				
		// Stops at the first rule that throws, and the failure message names that rule.
		checkRuleSyntax(rules);
	}

	@Test
	public final void testParse_SyntaxErrors() {
		
		// Each string must make parse throw. A + outside brackets, an AND group as a sequence slot
		// ([t1 + (t2&t3)]) and a negated AND group after + are rejected. An OR group in a slot and
		// a negated OR group are accepted by the syntax test above.
		String errors[] = 
		{ 
			//Terms
			"[", "]", "(", ")", "(t))", "&", "|","!",
			"a & ",  "& a ", "| a", "a | ", 
			"a & & ", 
			"t1 & | t2", "t1 | & t2", "a | |", 
			"!!t2", 
			"*<type>", 
			"*<type>*", "* <type>", 
			"<type> *", "<type> * & t", "t1 & * <type>", 
			"<type*>", "<* type>", 
			
			//Text Link
			"+", "a + b",
			"[t1  t2 +]", "[+ t1  t2]", "[t1 + + t2]", 
			"[+]", "[+|]", 
			"[+ t]", "[t +]", "[++]", "[t1 + (t2&t3)]", 
			"[(t1 & t2) + t3 + t4]", 
			"[t1 + !(t2 & t3)]",
			"[t1 + t2 & t3]", "[t1 & t2 + t3]",
			"[[]]", "[[t1]]", 
			"[[t1 + t2]]", 
			"[t1 + [t2 + t3]]", "[[t1 + t2] + t3]",
			"[t1 + [t2 | t3]]", "[[t1 + t2] & t3]", "[t1 & [t2 | t3]]", 
			"[t2 | [t1] | t3]"
		};
			
		String error_TODO;
		error_TODO = "[.]";
		error_TODO = "[. + t1]";
		
		// A string that parses reaches Assert.fail. Its AssertionError is not a
		// DescriptorParseException, so it escapes this catch and fails the test.
		for (String error : errors) {
			try {
				parser.parse(error);
				Assert.fail("Failed to catch syntax error: "+error);
			} catch (DescriptorParseException e) {
				//ok
			}
		}
	}
	
	@Test
	public final void testParse_TL_Basic() {
		// The normalized form drops spaces around + but prints | and & with one space on each
		// side. An OR group inside a slot keeps its parentheses, so "[apple + (good|tasty)]"
		// becomes "[apple+(good | tasty)]".
		Map<String, String> rule2expected = new HashMap<String,String>();
		rule2expected.put("[apple +good]", "[apple+good]");
		rule2expected.put("[apple + (good|tasty)]", "[apple+(good | tasty)]");
		
		// An AND of two OR groups inside one link prints exactly as written.
		rule2expected.put("[(musicals | music | musician) & (interest | interesting)]",
		"[(musicals | music | musician) & (interest | interesting)]");		
		
		parseAndCheck(rule2expected);
	}

	@Test
	public final void testParse_Parenthesis(){
		DescriptorExpr exp1;
		exp1 = parseRule("(apple & drink)");
		System.out.println(exp1.toStringAsLisp());

		// In the Java source, \\( is a backslash followed by a parenthesis in the rule string. The
		// escape makes the parenthesis part of the term text instead of a grouping. This test only
		// prints its results; it fails only if parse throws inside parseRule.
		DescriptorExpr exp = parseRule("apple \\(drink\\)");
		System.out.println(exp);
		exp = parseRule("apple \\(drink\\) and orange \\(drink\\)");
		System.out.println(exp);
		// Same text as above, but passed through StringUtil.escape with the two parenthesis
		// characters as its second argument, instead of writing the backslashes by hand.
		exp = parseRule(StringUtil.escape("apple (drink)", "()"));
		System.out.println(exp);
	}
	
	@Test
	public final void testParse_TL_OR() {

		DescriptorExpr res;
		try {
			res = parser.parse("[size + (large | big)]");
			System.out.println(res + " = "+res.toStringAsLisp());
			
			// Without parentheses, the Lisp form shows how + and | group. In
			// testParse_ResultAsLisp, [t1 | t2 + t3] puts the sequence under the OR.
			res = parser.parse("[size + large | big]");
			System.out.println(res + " = "+res.toStringAsLisp());
		} catch (DescriptorParseException e) {
			e.printStackTrace();
			Assert.fail();
		}
	}
	 
	@Test
	public final void testParse_TL_one_slot() {
		DescriptorExpr res;
		try {
			// A link with one slot and no + gives an AND node, while "[size + .]" gives a SEQUENCE
			// node. test_toSpssml_V17 shows this split: op="AND" for [food] and op="SEQUENCE" for
			// [food+.].
			res = parser.parse("[size]");
			System.out.println(res + " = "+res.toStringAsLisp());
		
			res = parser.parse("[size + .]");
			System.out.println(res + " = "+res.toStringAsLisp());
		} catch (DescriptorParseException e) {
			e.printStackTrace();
			Assert.fail();
		}
	}

	/**
	 * Reads the array as consecutive (input, expected) pairs. The i++ in the body plus the one in
	 * the loop header advance i by two each pass. With length 5, the pairs checked are (0,1) and
	 * (2,3), and element 4 is skipped because the loop stops when i reaches 4.
	 */
	private void parseAndCheck(String[] pairs) {
		for (int i = 0; i < pairs.length - 1; i++) {
			String rule = pairs[i];
			String expected = pairs[i+1];
			parseAndCheck(rule, expected);
			i++;
		}
	}
	
	/**
	 * HashMap iteration order is unspecified, so pairs are checked in no fixed order, and each
	 * input rule can appear only once.
	 */
	private void parseAndCheck(Map<String,String> rule2expected) {
		for (Map.Entry<String,String> pair : rule2expected.entrySet()) {
			parseAndCheck(pair.getKey(), pair.getValue());
		}
	}
	
	/**
	 * The comparison is an exact string match, so spacing and parentheses in expectedForm must
	 * match the printer's output exactly.
	 */
	private void parseAndCheck(String inputRule, String expectedForm) {
		
		try {
			DescriptorExpr res = parser.parse(inputRule);
			// Assert.fail throws, so a null result never reaches the toString calls below.
			if (res == null) {
				Assert.fail("Missing parse result for rule: " + inputRule);
			}
			System.out.println(res);
			if (!res.toString().equals(expectedForm)) {
				Assert.fail("Expected:" + expectedForm + " Found:"
								+res.toString() + "  for rule:"+inputRule);
			}
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: "+inputRule);
		}
	}
	
	@Test
	public final void test_Boolean() {
		//boolean
		String stringExpr = "(food & drink) | whatever";
		// Only prints the Lisp form; parseRule fails the test if the rule does not parse.
		DescriptorExpr exp1 = parseRule(stringExpr);
		System.out.println(stringExpr + " => "+exp1.toStringAsLisp());
	
	}
	
	@Test
	public final void testParse_TL_Complex() {
		
		// Combines a one-slot type sequence with the negation of a bracketed AND over a 16-way OR
		// of types. Only a successful parse is checked here.
		String rule = "[ <Billing> + <>] & !([ <Billing> & ( <Negative> |  <NegativeAttitude> |  <NegativeBudget> |  <NegativeCompetence> |  <NegativeFeeling> |  <NegativeFunctioning> |  <NegativeRecommendation> |  <Positive> |  <PositiveAttitude> |  <PositiveBudget> |  <PositiveCompetence> |  <PositiveFeeling> |  <PositiveFunctioning> |  <PositiveRecommendation> |  <Contextual> |  <Uncertain> )] )";		
		DescriptorExpr res;
		try {
			res = parser.parse(rule);
			System.out.println(res);
		} catch (DescriptorParseException e) {
			e.printStackTrace();
			Assert.fail("Unexpected parse exception with rule: "+rule);
		}
		
		Map<String, String> rule2expected = new HashMap<String,String>();
		
		// The printed form drops the spaces before the closing parenthesis and the doubled spaces
		// before <Writing>, while the wildcard terms keep their inner spaces.
		rule2expected.put("[not fresh* * & !(* idea * | * message * | * story * | * concept * |  <Writing> |  <Picture>  )]",
		"[not fresh* * & !(* idea * | * message * | * story * | * concept * | <Writing> | <Picture>)]");

		parseAndCheck(rule2expected);
	}
	
	@Test
	public final void testParse_TL_Defect_71836() {
		try {
			// A single-member group ( <Negative>) prints without parentheses, and the negated link
			// is printed as !([...]).
			String ruleSimple = "[ <Budget> + <>] & !([ <Budget> & ( <Negative>)])";
			Assert.assertTrue(parser.parse(ruleSimple).toString().equals(
								"[<Budget>+<>] & !([<Budget> & <Negative>])"));
			
			String rule = "[ <Budget> + <>] & !([ <Budget> & ( <Negative> |  <NegativeAttitude> |  <NegativeBudget> |  <NegativeCompetence> |  <NegativeFeeling> |  <NegativeFunctioning> |  <NegativeRecommendation> |  <Positive> |  <PositiveAttitude> |  <PositiveBudget> |  <PositiveCompetence> |  <PositiveFeeling> |  <PositiveFunctioning> |  <PositiveRecommendation> |  <Contextual> |  <Uncertain> )])";		
			System.out.println(parser.parse(rule));
			String parsedRule = (parser.parse(rule)).toString();
			
			Assert.assertTrue(parsedRule.equals(
					"[<Budget>+<>] & !([<Budget> & (<Negative> | <NegativeAttitude> | <NegativeBudget> | <NegativeCompetence> | <NegativeFeeling> | <NegativeFunctioning> | <NegativeRecommendation> | <Positive> | <PositiveAttitude> | <PositiveBudget> | <PositiveCompetence> | <PositiveFeeling> | <PositiveFunctioning> | <PositiveRecommendation> | <Contextual> | <Uncertain>)])"));
			
			// Round trip: the printed form must parse again to the identical string, which shows
			// that toString output is valid parser input.
			String reparsedRule = (parser.parse(parsedRule)).toString();
			
			Assert.assertTrue(reparsedRule.equals(
				"[<Budget>+<>] & !([<Budget> & (<Negative> | <NegativeAttitude> | <NegativeBudget> | <NegativeCompetence> | <NegativeFeeling> | <NegativeFunctioning> | <NegativeRecommendation> | <Positive> | <PositiveAttitude> | <PositiveBudget> | <PositiveCompetence> | <PositiveFeeling> | <PositiveFunctioning> | <PositiveRecommendation> | <Contextual> | <Uncertain>)])"));
				
		} catch (DescriptorParseException e) {
			Assert.fail(e.toString());
		}
	}

	@Test
	public final void testParse_TL_Complex_NOT() {
		
		String rule = "[ <Billing> + <>] & !([ <Billing> & ( <Negative> |  <NegativeAttitude> |  <NegativeBudget> |  <NegativeCompetence> |  <NegativeFeeling> |  <NegativeFunctioning> |  <NegativeRecommendation> |  <Positive> |  <PositiveAttitude> |  <PositiveBudget> |  <PositiveCompetence> |  <PositiveFeeling> |  <PositiveFunctioning> |  <PositiveRecommendation> |  <Contextual> |  <Uncertain> )] )";

		DescriptorExpr res;
		try {
			// A new parser with preserveBackslash set replaces the field for this test only. The
			// printed result is then fed back to parse.
			parser = new DescriptorParser();
			parser.setPreserveBackslash(true);
			res = parser.parse(rule);
			System.out.println(res);
			System.out.println(res.toStringAsLisp());
			res = parser.parse(res.toString());
			System.out.println(res);
		} catch (DescriptorParseException e) {
			e.printStackTrace();
			Assert.fail("Unexpected parse exception with rule: "+rule);
		}
	}
	
	@Test
	public final void test_getNegatedTermsInTLR() {
		// Declared before the try so that it is definitely assigned where the catch block reads
		// it. Each step below reassigns it, so the failure message names the rule that threw.
		String rule = "";
		try {
			rule = "[not fresh* * & !(* idea * | * message * | * story * | * concept * |  <Writing> |  <Picture>  )]";
			DescriptorExpr res = parser.parse(rule);
			// Only the six negated members count here. The four wildcard terms are counted and the
			// two <type> references are not, giving 4.
			Assert.assertTrue(res.getNegatedTermsinTL(true).size() == 4);
			
			rule = "[lies & !( no )]";
			res = parser.parse(rule);
			Assert.assertTrue(res.getNegatedTermsinTL(true).size() == 1);
			
			rule = "[ <Color> & ( <Negative> |  <NegativeFeeling> ) & !(disappointing |  dislike |  not attractive |  not fresh |  not effective )]";
			res = parser.parse(rule);
			// The five negated plain terms give 5. The non-negated <Color> and the OR of types add
			// nothing.
			Assert.assertTrue(res.getNegatedTermsinTL(true).size() == 5);
			
			rule = "[( <Process> |  <Insurance> ) & ( declined |  repudiated |  rejected |  excluded ) & !( not satisfied ) & !( <Reason> ) & !(* liability * ) & !(* cover* * )]";
			res = parser.parse(rule);
			// The negated parts are "not satisfied", <Reason>, "* liability *" and "* cover* *".
			// The type is skipped, which leaves 3. The non-negated "declined" group is not
			// counted.
			Assert.assertTrue(res.getNegatedTermsinTL(true).size() == 3);


		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: "+rule);
		}
	}
	
	@Test
	public final void testParse_ECM00159418() {
		// The doubled space before & collapses to one in the expected output.
		String rule = "* music *  & !(* videos)";
		String expected = "* music * & !(* videos)";
		try {
			DescriptorExpr res = parser.parse(rule);
			if (res == null) {
				Assert.fail("Missing parse result for rule: " + rule);
			}
			if (!res.toString().equals(expected)) {
				Assert.fail("Expected:" + expected + " Found:"
								+res.toString() + "  for rule:" + rule);
			}
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: "+rule);
		}
		// Each side of a term may carry at most one detached star, alongside any star attached to
		// the word. A second detached star before or after "music" must be rejected, while "*
		// *term* *" in the syntax test is accepted.
		String errors[] = 
			{ 
			"* music * * & !(* videos)",
			"* music * * * & !(* videos)",
			"* * music* * & !(* videos)",
			};

		for (String error : errors) {
			try {
				DescriptorExpr res = parser.parse(error);
				Assert.fail("Failed to catch  syntax error (ECM00159418): "+error + " Found: "+res);
			} catch (DescriptorParseException e) {
				//ok
			}
		}
	}
	
	@Test
	public final void testParse_AND_in_Term() {
		// The Java literal "\\&" puts a backslash before & in the rule. The escape makes & part of
		// the term "m & m" instead of an AND operator.
		String term = "m \\& m"; //backslashed AND
		DescriptorExpr res;
		try {
			res = parser.parse(term);
			if (res == null) {
				Assert.fail("Missing parse result for rule: " + term);
			}
			System.out.println(res.toString());
			// The context collects term and type references while the XML is produced. getTerms
			// then shows what the escaped term was registered as.
			DescriptorExpr.TermAndTypeReferencesWithIds xmlContext = new DescriptorExpr.TermAndTypeReferencesWithIds();
			System.out.println(res.toSPSSML_v17(xmlContext));
			System.out.println(xmlContext.getTerms());
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: "+term);
		}
	}
	
	@Test
	public final void testParse_Type_Descriptors() {
		String descriptor = "<MyType>"; 
		DescriptorExpr res;
		try {
			res = parser.parse(descriptor);
			if (res == null) {
				Assert.fail("Missing parse result for rule: " + descriptor);
			}
			System.out.println(res.toString());
			// A lone type reference, an AND of types and a negated AND group all print exactly as
			// written.
			Assert.assertTrue(res.toString().equals(descriptor));
			descriptor = "<MyType> & <YourType>";
			res = parser.parse(descriptor);
			System.out.println(res.toString());
			Assert.assertTrue(res.toString().equals(descriptor));
			descriptor = "!(<MyType> & <YourType>)";
			res = parser.parse(descriptor);
			System.out.println(res.toString());
			Assert.assertTrue(res.toString().equals(descriptor));			
			descriptor = "!(<MyType>)"; 
			res = parser.parse(descriptor);
			System.out.println(res.toString());
			// A negated single type keeps its parentheses in the printed form.
			Assert.assertTrue(res.toString().equals("!(<MyType>)"));			

		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: "+descriptor);
		}
	}

	@Test
	public final void testParse_DoubleQuotes_in_Term() {
		// A double quote inside a term must not break parsing or XML generation. Results are
		// printed rather than asserted.
		String term = "don\"t like room"; //double quotes
		DescriptorExpr res;
		try {
			res = parser.parse(term);
			if (res == null) {
				Assert.fail("Missing parse result for rule: " + term);
			}
			System.out.println(res.toString());
			DescriptorExpr.TermAndTypeReferencesWithIds xmlContext = new DescriptorExpr.TermAndTypeReferencesWithIds();
			System.out.println(res.toSPSSML_v17(xmlContext));
			System.out.println(xmlContext.getTerms());
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: "+term);
		}
	}

	@Test
	public final void testParse_DoubleSingleQuotes_in_Term() {
		// Two single quotes in a row inside a term must parse; as above, the output is only
		// printed.
		String term = "don''t like room"; //double single quotes
		DescriptorExpr res;
		try {
			res = parser.parse(term);
			if (res == null) {
				Assert.fail("Missing parse result for rule: " + term);
			}
			System.out.println(res.toString());
			DescriptorExpr.TermAndTypeReferencesWithIds xmlContext = new DescriptorExpr.TermAndTypeReferencesWithIds();
			System.out.println(res.toSPSSML_v17(xmlContext));
			System.out.println(xmlContext.getTerms());
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: "+term);
		}
	}
	
	@Test
	public final void testParse_OR_in_Term() {
		// An escaped | is kept inside the single term and does not form an OR.
		String term = "apple\\|orange"; //backslashed OR
		DescriptorExpr res;
		try {
			res = parser.parse(term);
			if (res == null) {
				Assert.fail("Missing parse result for rule: " + term);
			}
			System.out.println(res.toString());
			DescriptorExpr.TermAndTypeReferencesWithIds xmlContext = new DescriptorExpr.TermAndTypeReferencesWithIds();
			System.out.println(res.toSPSSML_v17(xmlContext));
			System.out.println(xmlContext.getTerms());
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: "+term);
		}
	}

	@Test
	public final void testParse_NOT_in_Term() {
		String term = "apple\\!orange"; //backslashed NOT
		DescriptorExpr res;
		try {
			res = parser.parse(term);
			if (res == null) {
				Assert.fail("Missing parse result for rule: " + term);
			}
			System.out.println(res.toString());
			// The printed form must equal the input, so the backslash before ! is written back out
			// by toString.
			Assert.assertTrue(res.toString().equals(term));
			DescriptorExpr.TermAndTypeReferencesWithIds xmlContext = new DescriptorExpr.TermAndTypeReferencesWithIds();
			System.out.println(res.toSPSSML_v17(xmlContext));
			System.out.println(xmlContext.getTerms());
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: "+term);
		}
	}
	
	@Test
	public final void testParse_ECM00152787() {
		// A + sequence may not be combined with & inside one text link, whether the sequence is
		// bare or in parentheses. Each of these strings must throw.
		String errors[] = 
		{
			"[ <Unknown> + like & whatever ]",
			"[(<Unknown> + like) & whatever ]",
			"[whatever & (<Unknown> + like) ]",
			"[(<Unknown> + like + <>) &(<Unknown>) ]"
			};
		for (String error : errors) {
			try {
				DescriptorExpr res = parser.parse(error);
				// Reached only if parse accepted an invalid rule; the result is printed before the
				// test is failed.
				System.out.println(res.toStringAsLisp());
				Assert.fail("Failed to catch  syntax error (ECM00159418): "+error + " Found: "+res);
			} catch (DescriptorParseException e) {
				//ok
			}
		}
	}

	@Test
	public final void testParse_TL_literal() {
		// A + outside brackets ("a + b") is among the syntax errors. Here any exception is only
		// printed, so this test passes whether or not these strings parse.
		String oks[] = 
			{ 
			"capacity+good",
			"storage capacity+good"
			};
		for (String ok : oks) {
			System.out.println(ok);
			
			try {
				DescriptorExpr res = parser.parse(ok);
				System.out.println(res.toString());
			} catch (DescriptorParseException e) {
				System.out.println(e);
			}
		}
	}

	@Test
	public final void testParse_TL_QuetionMark() {
		
		String oks[] = 
			{ 
			"* ?ebrak *"
			};
		for (String ok : oks) {
			System.out.println(ok);
			
			try {
				// The raw string is escaped with DescriptorExpr.backslashOperatorChars first, and
				// the escaped text must then parse without error.
				String escapedOK = DescriptorExpr.backslashOperatorChars(ok);
				System.out.println(escapedOK);
				DescriptorExpr res = parser.parse(escapedOK);
				System.out.println(res.toString());
			} catch (DescriptorParseException e) {
				System.out.println(e);
				Assert.fail("Unexpected parse exception with rule: "+ok);
			}
		}
	}
	
	@Test
	public final void testParse_AND_in_TL() {
		// An escaped & or + inside a slot does not split the link. The printed form must equal the
		// input, so the escapes and the spaces inside slot text survive, while the unescaped + has
		// no spaces around it.
		String oks[] = 
			{ 
			"[drag \\& drop+easy]",
			"[drag \\+ drop+easy]"
			};
		for (String ok : oks) {
			System.out.println(ok);
			
			try {
				DescriptorExpr res = parser.parse(ok);
				System.out.println(res.toString());
				Assert.assertTrue(res.toString().equals(ok));
			} catch (DescriptorParseException e) {
				System.out.println(e);
				Assert.fail("Unexpected parse exception with rule: "+ok);
			}
		}
	}

	@Test
	public final void testParse_ResultAsLisp() {
		
		// The expected Lisp forms show that a nested OR flattens into its parent and a nested
		// SEQUENCE flattens whichever way it is grouped. Inside brackets, + binds tighter than |,
		// and a leading ! wraps the whole TL node.
		String pairs[] = 
			{ 
			//boolean
			"t1 | t2 | (t3 | t4)", "(OR t1 t2 t3 t4)", 
 			"t1 | t2 | (t3 & t4)", "(OR t1 t2 (AND t3 t4))", 
 			"[t1 + t2 + t3]", "(TL (SEQUENCE t1 t2 t3))", 
			"[t1 + (t2 + t3)]", "(TL (SEQUENCE t1 t2 t3))",  	//t1 SEQUENCE t2 SEQUENCE t3 
			"[(t1 + t2) + t3]", "(TL (SEQUENCE t1 t2 t3))", 
			"[t1 | t2 + t3]", "(TL (OR t1 (SEQUENCE t2 t3)))", 
			"![t1 | t2]", "(NOT (TL (OR t1 t2)))", 
			};

		// Steps through (rule, expected) pairs two at a time, like parseAndCheck(String[]), but
		// compares the Lisp form.
		for (int i = 0; i < pairs.length - 1; i++) {
			String rule = pairs[i];
			String expected = pairs[i+1];
			i++;
			DescriptorExpr res;
			try {
				res = parser.parse(rule);
				if (res == null) {
					Assert.fail("Missing parse result for rule: " + rule);
				}
			
				if (!res.toStringAsLisp().equals(expected)) {
					Assert.fail("Expected:" + expected + " Found:"
									+res.toStringAsLisp() + "  for rule:"+rule);
				}
			} catch (DescriptorParseException e) {
				Assert.fail("Unexpected parse exception with rule: "+rule);
			}
		}
	}
	
	@Test
	public final void testParse_Result() {
		
		// A negated operand is always printed in parentheses, so "!t1 & t2" becomes "!(t1) & t2".
		// Redundant OR groups flatten, so "(t1 | t2) | (t3 | t4)" becomes "t1 | t2 | t3 | t4". A +
		// sequence prints without spaces.
		String pairs[] = 
			{ 
			//boolean
			"t1 | t2 | (t3 & t4)", "t1 | t2 | (t3 & t4)",
			"t1 | t2 | t3 | t4", "t1 | t2 | t3 | t4",
			"t1 | t2 | (t3 | t4)", "t1 | t2 | t3 | t4",
			"(t1 | t2) | (t3 | t4)", "t1 | t2 | t3 | t4",
			"[t1 + t2 + t3]", "[t1+t2+t3]",  
			"[t1 + (t2 + t3)]", "[t1+t2+t3]",  	//t1 SEQUENCE t2 SEQUENCE t3 
			"[(t1 + t2) + t3]", "[t1+t2+t3]",  

			"!t1 & t2", "!(t1) & t2",
			"t1 & !(t2)", "t1 & !(t2)",
			"t1 & !(t2|t3)", "t1 & !(t2 | t3)",
			"![t1 | t2]", "!([t1 | t2])",
			
			"[t + .]", "[t+.]",
			"[music + !(<Positive>)]", "[music+!(<Positive>)]",
			"[music + !(<Positive> | <Negative>)]", "[music+!(<Positive> | <Negative>)]",
			};
		parseAndCheck(pairs);
	}
	
	
	//Parse the rules and asserts that no exception is thrown in the process
	private boolean checkRuleSyntax(String[] rules ) {
		// Tracks the rule being parsed so that the failure message names the one that threw.
		String rule = null;		
		try {	
			DescriptorExpr res;
			for (String r : rules) {
				rule = r;
				res = parser.parse(rule);
				Assert.assertTrue(res!=null);
			}
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected Exception on rule: "+rule);
		}
		return false;
	}
	
	/**
	 * Assert.fail always throws, so a null is never returned after an exception, and callers
	 * dereference the result directly.
	 */
	private DescriptorExpr parseRule(String rule) {
		DescriptorExpr res = null;
		try {	
			res = parser.parse(rule);
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected Exception on rule: "+rule);
		}
		return res;
	}
	
	@Test
	public final void test_getTLsR() {
		DescriptorExpr res;
		res = parseRule("[a+b]");
		// Counts bracketed links. Booleans inside one link still count as one, and "[a+b] |
		// ([c+d+e] & [f+g])" gives 3.
		Assert.assertTrue(res.getTLsR().size() ==1);
		res = parseRule("[a+b] | ([c+d+e] & [f+g])");
		Assert.assertTrue(res.getTLsR().size() ==3);
		res = parseRule("[a & !(b | c | d)]");
		Assert.assertTrue(res.getTLsR().size() ==1);
	}
	
	@Test
	public final void test_getTermsR() {
		DescriptorExpr res;
		res = parseRule("a");
		boolean alsoIncludeWildcards=false;
		// With false, wildcard terms and type references are excluded. "<T> & !a" counts only the
		// negated term a, which gives 1.
		Assert.assertTrue(res.getTermsR(alsoIncludeWildcards).size() ==1);
		res = parseRule("<T> & !a");
		Assert.assertTrue(res.getTermsR(alsoIncludeWildcards).size() ==1);
		res = parseRule("[a+b]");
		Assert.assertTrue(res.getTermsR(alsoIncludeWildcards).size() ==2);
		res = parseRule("[a+b] | ([c+d+e] & [f+g])");
		// The three links hold 2 + 3 + 2 = 7 plain terms.
		Assert.assertTrue(res.getTermsR(alsoIncludeWildcards).size() ==7);
		res = parseRule("[* wildCard * +b]");
		Assert.assertTrue(res.getTermsR(alsoIncludeWildcards).size() ==1);	
		// The wildcard "* wildCard *" is counted only with true, so 1 becomes 2.
		Assert.assertTrue(res.getTermsR(true).size() ==2);	
	}
	
	@Test
	public final void test_leftFactorizeTL_SEQ() {
	
		DescriptorExpr res;
		res = parseRule("([food + tasty] | [food + good])");
		System.out.println("In: " + res+" = "+res.toStringAsLisp());
		// Rewrites res in place. The shared first slot "food" of both links is pulled out, and the
		// differing second slots become an OR in the remaining slot.
		res.leftFactorizeTL(DescriptorExpr.ExprType.SEQUENCE);
		System.out.println(res+" = "+res.toStringAsLisp());
		Assert.assertTrue(res.toStringAsLisp().equals("(TL (SEQUENCE food (OR tasty good)))"));
	}
	
	@Test 
	public final void test_factorizeTL_R() {
		
		DescriptorExpr res;
		res = parseRule("([food + tasty] | [food + good])");
		System.out.println(res+" = "+res.toStringAsLisp());
		// Same rewrite as leftFactorizeTL above, reached through the recursive entry point, which
		// also mutates res in place.
		res.factorizeTL_R();
		System.out.println(res+" = "+res.toStringAsLisp());
		
		Assert.assertTrue(res.equals("[food+(tasty | good)]"));
		Assert.assertTrue(res.toStringAsLisp().equals("(TL (SEQUENCE food (OR tasty good)))"));
		
		res = parseRule("([food + tasty] | [food + good] | [food + well-prepared])");
		System.out.println(res);
		res.factorizeTL_R();
		System.out.println(res+" = "+res.toStringAsLisp());
		// Three alternatives that share "food" merge into one OR of three.
		Assert.assertTrue(res.toStringAsLisp().equals("(TL (SEQUENCE food (OR tasty good well-prepared)))"));

		res = parseRule("([food + <Positive>] | [food + <Positive>])");
		System.out.println(res);
		res.factorizeTL_R();
		System.out.println(res+" = "+res.toStringAsLisp());
		
		// A wildcard first slot is factored the same way as a plain term.
		res = parseRule("([* food * + tasty] | [* food * + good])");
		System.out.println(res);
		res.factorizeTL_R();
		System.out.println(res+" = "+res.toStringAsLisp());
		
		Assert.assertTrue(res.equals("[* food *+(tasty | good)]"));
		Assert.assertTrue(res.toStringAsLisp().equals("(TL (SEQUENCE * food * (OR tasty good)))"));				
	}

	@Test 
	public final void test_isEquivalentTo() {
		
		DescriptorExpr exp1 = parseRule("food");
		DescriptorExpr exp2 = parseRule("food");
		// Expressions parsed separately from identical text must be equivalent; this holds for a
		// term, a type and a bracketed AND.
		Assert.assertTrue(exp1.isEquivalentTo(exp2));
		
		exp1 = parseRule("<Negative>");
		exp2 = parseRule("<Negative>");
		Assert.assertTrue(exp1.isEquivalentTo(exp2));

		exp1 = parseRule("[food & <Negative>]");
		exp2 = parseRule("[food & <Negative>]");
		Assert.assertTrue(exp1.isEquivalentTo(exp2));
	}
	
	@Test 
	public final void test_reduceRedundancyR() {
		
		DescriptorExpr res;
		
		res = parseRule("([food + <Negative>] | [food + <Negative>] | [food + <Negative>])");
		// The three identical links collapse into a single link, in place.
		res.reduceRedundancyR();
		Assert.assertTrue(res.toString().equals("[food+<Negative>]"));
		Assert.assertTrue(res.toStringAsLisp().equals("(TL (SEQUENCE food <Negative>))"));
		System.out.println(res.toStringAsLisp());
		
		res = parseRule("([* food * + <Positive>] | [* food * + <Positive>])");
		System.out.println(res);
		res.reduceRedundancyR();	
		Assert.assertTrue(res.toStringAsLisp().equals("(TL (SEQUENCE * food * <Positive>))"));
		System.out.println(res + " = "+res.toStringAsLisp());

		// Duplicates are removed and the parentheses inside the brackets disappear. The survivors
		// appear in a different order from the input, so this exact-match assertion depends on the
		// order in which the method emits them.
		res = parseRule("[(* grill * & <Negative>)] | [(* grill * & <Negative>)] | [* grill *+would be helpful] | [(* grill * & <Negative>)] | [(* grill * & <Positive>)] | [(* grill * & <Negative>)]");
		res.reduceRedundancyR();
		Assert.assertTrue(res.toString().equals("[* grill *+would be helpful] | [* grill * & <Positive>] | [* grill * & <Negative>]"));
	}
	
	@Test 
	public final void test_replaceLeafByBranch() {
		// True makes each call replace only the first leaf that matches the given expression.
		boolean firstOnly = true;
		
		DescriptorExpr res = parseRule("fruit & vegetable");
		DescriptorExpr fruits = parseRule("apple | orange ");
		DescriptorExpr vegetables = parseRule("carrot | parsnip ");
		
		// The leaf equal to the parsed "fruit" is swapped for the OR branch. Under the AND it
		// prints in parentheses, as the final assertion shows.
		res.replaceLeafByBranch(parseRule("fruit"), fruits, firstOnly);
		System.out.println(res);
		res.replaceLeafByBranch(parseRule("vegetable"), vegetables, firstOnly);
		System.out.println(res);
		Assert.assertTrue(res.toString().equals("(apple | orange) & (carrot | parsnip)"));
	}
	
	@Test 
	public final void test_equality() {
		// The set keeps one entry only if equals and hashCode agree for separately parsed equal
		// rules.
		Set<DescriptorExpr> exprs = new HashSet<DescriptorExpr>();
		exprs.add(parseRule("food *"));
		exprs.add(parseRule("food *"));
		Assert.assertTrue(exprs.size()==1);
		Assert.assertTrue(parseRule("food *").equals(parseRule("food *")));
		
	}
	
	@Test
	public final void test_isCategoryRule() {
		// True for wildcards, negations, boolean combinations, links without +, and + links that
		// contain a type after a term or contain a wildcard slot.
		Assert.assertTrue(parseRule("food* *").isCategoryRule());
		Assert.assertTrue(parseRule("!(<Unknown>)").isCategoryRule());
		Assert.assertTrue(parseRule("!(food)").isCategoryRule());
		Assert.assertTrue(parseRule("!(food | drink)").isCategoryRule());
		Assert.assertTrue(parseRule("(food | drink)").isCategoryRule());
		Assert.assertTrue(parseRule("(food & drink)").isCategoryRule());
		Assert.assertTrue(parseRule("food & drink").isCategoryRule());
		Assert.assertTrue(parseRule("food | drink").isCategoryRule());
		Assert.assertTrue(parseRule("[food]").isCategoryRule());
		Assert.assertTrue(parseRule("[<Unknown>&<Positive>]").isCategoryRule());
		Assert.assertTrue(parseRule("[!(<Positive>)]").isCategoryRule());
		Assert.assertTrue(parseRule("[meal&good]").isCategoryRule());
		Assert.assertTrue(parseRule("[meal+<Unknown>+<Positive>]").isCategoryRule());
		Assert.assertTrue(parseRule("[food* *+ good]").isCategoryRule());
		
		// False for + links made only of terms or the . placeholder, for
		// [<Unknown>+<Unknown>+<Positive>], and for a bare term or bare type.
		Assert.assertFalse(parseRule("[food+.]").isCategoryRule());
		Assert.assertFalse(parseRule("[food+good]").isCategoryRule());
		Assert.assertFalse(parseRule("[food+good]").isCategoryRule());
		Assert.assertFalse(parseRule("[<Unknown>+<Unknown>+<Positive>]").isCategoryRule());
		Assert.assertFalse(parseRule("[food+good]").isCategoryRule());
		Assert.assertFalse(parseRule("[food+meal+good]").isCategoryRule());
		Assert.assertFalse(parseRule("food").isCategoryRule());
		Assert.assertFalse(parseRule("<Unknown>").isCategoryRule());		
	}

	@Test
	public final void test_isTermPattern() {
		// True only for + sequences of plain terms, including the . placeholder. Any type slot,
		// wildcard slot, & link or one-slot link gives false.
		Assert.assertTrue(parseRule("[food+.]").isTermPattern());
		Assert.assertTrue(parseRule("[food + .]").isTermPattern());
		Assert.assertTrue(parseRule("[food+meal+good]").isTermPattern());
		Assert.assertFalse(parseRule("[food+<Positive>]").isTermPattern());
		Assert.assertFalse(parseRule("[<Unknown>+<Unknown>+<Positive>]").isTermPattern());
		Assert.assertFalse(parseRule("[food+<Unknown>+<Positive>]").isTermPattern());
		Assert.assertFalse(parseRule("[meal&good]").isTermPattern());
		Assert.assertFalse(parseRule("[food]").isTermPattern());
		Assert.assertFalse(parseRule("[food* *+ good]").isTermPattern());
		Assert.assertFalse(parseRule("[food* + .]").isTermPattern());
		Assert.assertFalse(parseRule("[food + good*]").isTermPattern());		
	}

	@Test
	public final void test_isTerm() {
		// A plain term, a multiword term and a word with an attached star all count as terms.
		// Types and bracketed links do not.
		Assert.assertTrue(parseRule("food").isTerm());
		Assert.assertTrue(parseRule("food stuff").isTerm());
		Assert.assertTrue(parseRule("food*").isTerm());
		Assert.assertFalse(parseRule("<Positive>").isTerm());
		Assert.assertFalse(parseRule("[food+<Positive>]").isTerm());
		Assert.assertFalse(parseRule("[<Unknown>+<Unknown>+<Positive>]").isTerm());
		Assert.assertFalse(parseRule("[food+<Unknown>+<Positive>]").isTerm());
		Assert.assertFalse(parseRule("[meal&good]").isTerm());
		Assert.assertFalse(parseRule("[food]").isTerm());
		Assert.assertFalse(parseRule("[food* *+ good]").isTerm());
		Assert.assertFalse(parseRule("[food* + .]").isTerm());
		Assert.assertFalse(parseRule("[food + good*]").isTerm());		
	}
	
	@Test
	public final void test_simpleDescriptors() {
		List<String> descriptorsForDisplay = new ArrayList<String>();
		descriptorsForDisplay.add("food");
		descriptorsForDisplay.add("good");
		
		// "food*" passes isTerm and is also a wildcard, so both checks are needed to accept plain
		// terms only. Here both descriptors are plain, so the first branch prints.
		boolean selectedDescriptorsAreAllTerms = true;
		boolean selectedDescriptorsAreAllTermPatterns = true;
		for (String descriptor : descriptorsForDisplay) {
			DescriptorExpr descExpr = parseRule(descriptor);
			if (!descExpr.isTerm() || descExpr.isWildCard()) {
				selectedDescriptorsAreAllTerms = false;
			}
			if (!descExpr.isTermPattern()) {
				selectedDescriptorsAreAllTermPatterns = false;				
			}			
				
		}
		if (selectedDescriptorsAreAllTerms) {
			System.out.println("All terms");
		} else if (selectedDescriptorsAreAllTermPatterns) {
			System.out.println("All term parterns");
		} else {
			System.out.println("Mixed");
		}
	}
	
	@Test 
	public final void test_isWildCard(){
		// Any star, whether attached or detached, on either side of the word makes a wildcard.
		Assert.assertTrue(parseRule("* food *").isWildCard());
		Assert.assertTrue(parseRule("food *").isWildCard());
		Assert.assertTrue(parseRule("* food").isWildCard());
		Assert.assertTrue(parseRule("* food* *").isWildCard());
		Assert.assertTrue(parseRule("* food*").isWildCard());
		Assert.assertTrue(parseRule("food*").isWildCard());
		Assert.assertTrue(parseRule("*food*").isWildCard());
		Assert.assertTrue(parseRule("*food").isWildCard());
		Assert.assertTrue(parseRule("food* *").isWildCard());
		
		Assert.assertFalse(parseRule("food").isWildCard());
		Assert.assertFalse(parseRule("cooked food").isWildCard());		
	}
	
	@Test
	public final void test_toSpssml_V17() {

		// The context is shared by all six calls. Terms get ids in insertion order, food as t1 and
		// tasty as t2, and descriptor ids keep counting across calls, so these assertions must
		// stay in this order.
		DescriptorExpr.TermAndTypeReferencesWithIds context = new DescriptorExpr.TermAndTypeReferencesWithIds();
		context.addTerm("food");
		context.addTerm("tasty");
		
		Assert.assertTrue(parseRule("[food]").toSPSSML_v17(context)
				.equals("<descriptors id=\"desc1\" op=\"TL\"><descriptors id=\"desc2\" op=\"AND\"><td t=\"t1\"/></descriptors></descriptors>"));
		Assert.assertTrue(parseRule("[food+.]").toSPSSML_v17(context).
				equals("<descriptors id=\"desc3\" op=\"TL\"><descriptors id=\"desc4\" op=\"SEQUENCE\"><td t=\"t1\"/></descriptors></descriptors>"));
		// A wildcard is written as an sd element with its text and star position (END), not as a
		// term reference.
		Assert.assertTrue(parseRule("[food *]").toSPSSML_v17(context)
				.equals("<descriptors id=\"desc5\" op=\"TL\"><descriptors id=\"desc6\" op=\"AND\"><sd s=\"food\" wStar=\"END\"/></descriptors></descriptors>"));
		// The type gets id y1 here and keeps it in the next call. The <> placeholder in
		// [<Food>+<>] adds no element and only switches the op to SEQUENCE.
		Assert.assertTrue(parseRule("[<Food>]").toSPSSML_v17(context)
				.equals("<descriptors id=\"desc7\" op=\"TL\"><descriptors id=\"desc8\" op=\"AND\"><yd y=\"y1\"/></descriptors></descriptors>"));
		Assert.assertTrue(parseRule("[<Food>+<>]").toSPSSML_v17(context)
				.equals("<descriptors id=\"desc9\" op=\"TL\"><descriptors id=\"desc10\" op=\"SEQUENCE\"><yd y=\"y1\"/></descriptors></descriptors>"));
		Assert.assertTrue(parseRule("[food+tasty]").toSPSSML_v17(context)
				.equals("<descriptors id=\"desc11\" op=\"TL\"><descriptors id=\"desc12\" op=\"SEQUENCE\"><td t=\"t1\"/><td t=\"t2\"/></descriptors></descriptors>"));
	}

	@Test
	public final void test_getTermsNonNegatedR() {
		// Only terms outside a negation are returned, with wildcards included because of the true
		// argument; types are skipped.
		Assert.assertTrue(parseRule("[* challenge* * & !(<Negative>) & !(better) & !(no)]").getTermsNonNegatedR(true).toString().equals("[* challenge* *]"));
		Assert.assertTrue(parseRule("[* stress * & !(<Positive>) & !(no)]").getTermsNonNegatedR(true).toString().equals("[* stress *]"));
		// The list keeps the rule's left-to-right order: the wildcard from the first group, then
		// "more" and "no", with the negated "pushy *" left out.
		Assert.assertTrue(parseRule("[(<CoWorkers> | <Management> | * people *) & !(pushy *) & (more | no)]").getTermsNonNegatedR(true).toString().equals("[* people *, more, no]"));
		Assert.assertTrue(parseRule("[<WorkEnvironment> & !(free) & (<Negative> | <NegativeAttitude> | <NegativeFunctioning> | <NegativeFeeling> | better | more | more comfortable) & !(under-staffed)]").getTermsNonNegatedR(true).toString().equals("[better, more, more comfortable]"));
		Assert.assertTrue(parseRule("[* product* * & (<Positive> | <PositiveFeeling> | <PositiveFunctioning> | strong)]").getTermsNonNegatedR(true).toString().equals("[* product* *, strong]"));
		
		DescriptorExpr expr = parseRule("[* product* * & (<Positive> | <PositiveFeeling> | <PositiveFunctioning> | strong)]");
		System.out.println(expr.getTermsNonNegatedR(true));
	}

	@Test
	public final void test_getTypesNonNegatedR() {
		
		DescriptorExpr expr = parseRule("[* personal * & !(<Positive>)]");
		// The only type is negated, so no non-negated type forms remain.
		Assert.assertTrue(expr.getTypeFormsNonNegatedR().isEmpty());
		
	}

	@Test
	public final void test_selectTerms() {
		// The escaped comma stays inside its term. Results are only printed, for descriptors that
		// are terms and not wildcards.
		String[] descriptors = {"senior procurement manager", "backslash\\,comma concept", "project officer", "* project manager *", "*project director* *", "project leader*"};
		DescriptorExpr expr;
		for (String descriptor : descriptors) {
			try {
				expr = parser.parse(descriptor);
				if (expr.isTerm() && !expr.isWildCard()) {
					System.out.println("Descriptor " + descriptor + " is a concept");
				}

			} catch (DescriptorParseException e) {
				e.printStackTrace();
				Assert.fail("Unexpected parse exception with rule: "+descriptor);
			}
		}
	}
	
	@Test 
	public final void test_parseTermWithBackslashedOperators() {
		// Escaped brackets and parentheses inside the name keep the whole string a single term
		// instead of starting a link or a group.
		DescriptorExpr expr = parseRule("8-chloro-11-\\[1-\\[\\(5-methyl-3-pyridyl\\)methyl\\]-4-piperidylidene");
		Assert.assertTrue(expr.isTerm());
	}
}
