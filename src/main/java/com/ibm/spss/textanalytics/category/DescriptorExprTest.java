/*
 * JUnit 4 tests check the static string converters of DescriptorExpr by comparing their outputs
 * with expected literals. They cover converting term patterns between an underscore-joined form
 * and a bracketed normal form, and adding backslashes before parentheses. The tests share no
 * state, and setUp does nothing.
 */
package com.ibm.spss.textanalytics.category;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DescriptorExprTest {
	
	@Before
	public void setUp() throws Exception {
		 
	}
	
	@Test
	public void test_luceneTermPatternToNormalForm( ) {
	
		// A bare term becomes a bracket pair with "+." appended, and "_+_" between parts becomes a
		// single "+".
		Assert.assertTrue (DescriptorExpr.luceneTermPatternToNormalForm("music").equals("[music+.]"));
		Assert.assertTrue (DescriptorExpr.luceneTermPatternToNormalForm("music_+_good").equals("[music+good]"));
		
	}
	
	
	@ Test 
	public void test_normalFormTermPatterToLuceneForm() {
				
		// The reverse conversion turns "[music+.]" back into just the term.
		Assert.assertTrue (DescriptorExpr.normalFormTermPatternToLuceneForm("[music+.]").equals("music"));
		Assert.assertTrue (DescriptorExpr.normalFormTermPatternToLuceneForm("[music+good]").equals("music_+_good"));
		
		// Brackets and surrounding spaces are optional in the input: all three of these forms give
		// the same output.
		Assert.assertTrue (DescriptorExpr.normalFormTermPatternToLuceneForm("music+good").equals("music_+_good"));	
		Assert.assertTrue (DescriptorExpr.normalFormTermPatternToLuceneForm(" music+good").equals("music_+_good"));	
		Assert.assertTrue (DescriptorExpr.normalFormTermPatternToLuceneForm(" [music+good] ").equals("music_+_good"));	
		
		// An ampersand already escaped with a backslash passes through unchanged.
		Assert.assertTrue (DescriptorExpr.normalFormTermPatternToLuceneForm("[drag \\& drop+easy] ").equals("drag \\& drop_+_easy"));	
	
	}
	
	@Test
	 public void test_backslashParentheses() {
		Assert.assertTrue (DescriptorExpr.backslashParentheses("music expression").equals("music expression"));
		System.out.println( DescriptorExpr.backslashParentheses("music (rock etc)"));
		// Each plain parenthesis gets a backslash, and the next assertion shows that escaped ones
		// are not escaped twice.
		Assert.assertTrue (DescriptorExpr.backslashParentheses("music (rock etc)").equals("music \\(rock etc\\)"));
		Assert.assertTrue (DescriptorExpr.backslashParentheses("music \\(rock etc\\)").equals("music \\(rock etc\\)"));
	
		Assert.assertTrue (DescriptorExpr.backslashParentheses("veines pulmonaires droites (inférieure et supérieure)").equals("veines pulmonaires droites \\(inférieure et supérieure\\)"));
		Assert.assertTrue (DescriptorExpr.backslashParentheses("veines (pulmonaires) droites (inférieure et supérieure)").equals("veines \\(pulmonaires\\) droites \\(inférieure et supérieure\\)"));
		
		// In these inputs, which contain & and !, the parentheses are left as they are.
		Assert.assertTrue (DescriptorExpr.backslashParentheses("music & (!songs)").equals("music & (!songs)"));		
		Assert.assertTrue (DescriptorExpr.backslashParentheses("[zimmerqualitÃ¤t&!(<Negative>)]").equals("[zimmerqualitÃ¤t&!(<Negative>)]"));		
		
		
	}
		
}
