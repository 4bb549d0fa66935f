/*
 * Pins down several text helpers with fixed examples: fuzzy keys and distances in MorphoUtils,
 * record splitting in CSVParser, wildcard patterns turned into Java regular expressions, and
 * backslash escaping in StringUtil.
 */
package com.ibm.spss.textanalytics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void morphoRules() {
		// Keys must match across dropped letters (functn lacks the i and o of function) and,
		// below, across case and an accent.
		assertEquals(MorphoUtils.makeFuzzyKey("functioning"), MorphoUtils.makeFuzzyKey("functoning"));
		assertEquals(MorphoUtils.makeFuzzyKey("function"), MorphoUtils.makeFuzzyKey("functn"));
		assertEquals(MorphoUtils.makeFuzzyKey("cafe"), MorphoUtils.makeFuzzyKey("Café"));
		// The expected values equal the edit count over the longer length: kitten to sitting is 3
		// edits over 7 letters, and ab to xyz is 3 over 3.
		assertEquals(3f / 7, MorphoUtils.getLevensteinDistance("kitten", "sitting"), 1e-6);
		assertEquals(1f, MorphoUtils.getLevensteinDistance("ab", "xyz"), 1e-6);
		assertEquals("cheap", MorphoUtils.getLeftExtension("cheap apple pie", "apple pie"));
		// Gives no extension when the phrase starts inside a word, as apple does inside pineapple.
		assertEquals("", MorphoUtils.getLeftExtension("pineapple pie", "apple pie"));
		// Counts both the precomposed é and the combining acute that follows the second e.
		assertEquals(2, MorphoUtils.getNbDiacritics("éte\u0301"));
	}

	@Test
	public void csvQuotedFields() throws Exception {
		File f = tmp.newFile("a.csv");
		// Quoted fields may hold a comma, a CRLF, or a doubled quote that stands for one quote;
		// the line x,, yields two empty fields.
		Files.write(f.toPath(), "a,\"b,c\",\"d\r\ne\",\"f\"\"g\"\r\nx,,\n".getBytes(StandardCharsets.UTF_8));
		CSVParser p = new CSVParser();
		p.open(f.getPath());
		assertEquals(Arrays.asList("a", "b,c", "d\r\ne", "f\"g"), p.next());
		assertEquals(Arrays.asList("x", "", ""), p.next());
		assertNull(p.next());
		p.close();
	}

	@Test
	public void wildCards() {
		// Spaced stars match whole extra words or none, so apple pies fails.
		String wordStars = WildCardUtils.wildCard2Regex("* apple pie *");
		assertTrue("apple pie".matches(wordStars));
		assertTrue("cheap apple pie sale".matches(wordStars));
		assertFalse("apple pies".matches(wordStars));
		String affix = WildCardUtils.wildCard2Regex("appl* *");
		assertTrue("apple".matches(affix) && "apples and pears".matches(affix));
		// A star attached to a word only lengthens it, so pineapple, which has text before appl,
		// fails.
		assertFalse("pineapple".matches(affix));
		assertTrue("abc".matches(WildCardUtils.wildCard2Regex("*b*")));
		assertFalse("abc abd".matches(WildCardUtils.wildCard2Regex("*b*")));
		// Escaped characters match literally, and the dot matches only a dot, so bxc fails.
		assertTrue("a (b.c)".matches(WildCardUtils.wildCard2Regex("a \\(b.c\\)")));
		assertFalse("a (bxc)".matches(WildCardUtils.wildCard2Regex("a \\(b.c\\)")));
	}

	@Test
	public void escapes() {
		// Separators and backslashes inside items get a backslash, and an empty last item leaves a
		// trailing comma.
		assertEquals("a\\,b,c\\\\d,", StringUtil.joinWithEscape(Arrays.asList("a,b", "c\\d", ""), ','));
		assertEquals("apple \\(drink\\)", StringUtil.escape("apple (drink)", "()"));
		assertEquals("\\\"a\\/b\\\"", StringUtil.escape(StringUtil.escape("\"a/b\"", '"'), '/'));
	}
}
