/*
 * Exercises Dictionary for English, French, German and Dutch. The tests cover loading user
 * resources from an SPSSML file, splitting terms into components and tokens, checking go words and
 * suffixes, looking up stems, lemmas, roots and verbs, and generating inflected variants. Each
 * test builds its own Dictionary instances. Some answers depend on explicit calls: go suffixes are
 * compiled after being added, and "Conditioning" is a go word only after loadGoWords.
 */
package com.ibm.spss.textanalytics.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene.NounAndOriginalCompound;
import com.ibm.spss.textanalytics.grouping.Dictionary.ComponentPosition;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsUserResourcesFromSpssml() throws GrouperException, IOException {
		Dictionary en = new Dictionary(Language.en);
		// A file that does not exist is expected to leave the optional elements empty and the
		// fuzzy excludes null, without an exception.
		en.loadUserResourceFromSpssml(new File(tmp.getRoot(), "none.xml").getPath());
		assertTrue(en.getUserOptionalElements().isEmpty() && en.getFuzzyExcludes() == null);
		File spssml = tmp.newFile("user.xml");
		// The OPTIONAL_ELEMENTS group holds "Nice". The FUZZY_EXCLUDES group holds "cocteau" with
		// a nested form "cocotte", and both forms are expected in the exclude set.
		Files.write(spssml.toPath(), Arrays.asList("<SPSSML><textModel lang=\"en\">",
				"<lexGroup role=\"OPTIONAL_ELEMENTS\"><tm f=\"Nice\"/></lexGroup>",
				"<lexGroup role=\"FUZZY_EXCLUDES\"><tm f=\"cocteau\"><l f=\"cocotte\"/></tm></lexGroup>",
				"</textModel></SPSSML>"), Charset.forName("UTF-8"));
		en.loadUserResourceFromSpssml(spssml.getPath());
		assertEquals("[nice]", en.getUserOptionalElements().toString());
		assertTrue(en.getFuzzyExcludes().containsAll(Arrays.asList("cocteau", "cocotte")));
		// Once loaded, the lowercased optional element "nice" is dropped from the components.
		assertEquals("[room]", en.componentize("nice room", false).toString());
	}

	@Test
	public void splitsTermsIntoComponentsAndTokens() throws GrouperException {
		Dictionary fr = new Dictionary(Language.fr);
		// With the flag true, accents are expected to be removed ("maître" to "maitre") and the
		// typographic apostrophe elision "d’" dropped. With the flag false, as in the next line,
		// "armée" keeps its accent while "de" and "l'" are still dropped.
		assertEquals("[maitre, hotel]", fr.componentize("Maître d\u2019hôtel", true).toString());
		assertEquals("[armée, air]", fr.componentize("armée de l'air", false).toString());
		// The pattern splits at a zero-width point after an elided d' or l' that starts a word, or
		// on runs of spaces and slashes. Separators are kept in the output, shown as "[ ]" for the
		// space.
		Pattern elision = Pattern.compile("((?<=\\b[dl]')(?=\\w))|([\\s/]+)");
		assertEquals("[maître, [ ], d', hôtel]", fr.tokenizeWithSeparators("maître d'hôtel", elision, false).toString());
		// In "aujourd'hui" the d is preceded by a letter, so the word boundary before [dl]' fails
		// and no split happens.
		assertEquals(1, fr.tokenizeWithSeparators("aujourd'hui", elision, false).size());

		Dictionary en = new Dictionary(Language.en);
		// With "*time*" registered as ignorable, "part-time / staff" is expected to reduce to
		// [part, staff]. The possessive in "women's" is dropped as well.
		en.getIgnorableComponents().add("*time*");
		assertEquals("[women, rights]", en.componentize("women's rights", false).toString());
		assertEquals("[part, staff]", en.componentize("part-time / staff", false).toString());
		// This call passes the separator regex, a null argument, the NOT_LAST position and the
		// ignorable set explicitly. With these, "check-in" keeps both parts.
		assertEquals("[check, in]", en.componentize("check-in", en.getVariationRuleWordSeparatorRegex(), null,
				ComponentPosition.NOT_LAST, en.getIgnorableComponents(), false).toString());
		assertTrue(en.componentize(null, true).isEmpty());
		// a pattern swapped for another applies at once
		en.getIgnorableComponents().remove("*time*");
		en.getIgnorableComponents().add("*-based");
		assertFalse(en.isIgnorableComponent("part-time"));
		assertTrue(en.isIgnorableComponent("cloud-based"));

		Dictionary de = new Dictionary(Language.de);
		// German folding turns ß into ss and ö into o, and "vom" is dropped.
		assertEquals("[fussball, erdol]", de.componentize("Fußball vom Erdöl", true).toString());
	}

	@Test
	public void knowsGoWordsStemsLemmasRootsAndVerbs() throws GrouperException {
		Dictionary de = new Dictionary(Language.de);
		// The suffix pattern must be compiled before lookups use it. The "oe" spelling of
		// "möglichkeit" matches isGoWord but not isGoWordStrict.
		de.addGoSuffix("*möglichkeit");
		de.compileGoSuffixes();
		assertTrue(de.isGoWord("fitnessmoeglichkeit"));
		assertFalse(de.isGoWordStrict("fitnessmoeglichkeit"));
		assertEquals("mitarbeiter", de.getLemma("mitarbeiters"));

		Dictionary en = new Dictionary(Language.en);
		assertFalse(en.isGoWord("Conditioning"));
		en.loadGoWords();
		assertTrue(en.isGoWord("Conditioning"));
		assertEquals("butterfl", en.getStem("butterflies"));
		assertEquals("loss", en.getLemma("losses"));
		assertEquals("man", en.getLemma("men"));
		assertEquals("[colon, rectum]", en.getRoots("colorectal").toString());
		assertEquals("[detect]", en.getVerbRootList("detection").toString());
		assertTrue(en.isVerbBNC("detected") && en.isAdjBNC("heavy") && en.isNoun("pies") && en.isUnknown("xyzzy"));
		Map<String, Set<NounAndOriginalCompound>> verb2nouns = new HashMap<String, Set<NounAndOriginalCompound>>();
		// Each verb derived from a compound's noun maps to that noun together with the original
		// compound. Here "analysed" is expected to map to "survival" from "survival analysis".
		en.buildVerbsMapFromCompoundNouns(false, verb2nouns, "survival analysis");
		assertEquals("[NounAndOriginalCompound [noun=survival, originalCompound=survival analysis]]",
				verb2nouns.get("analysed").toString());

		Dictionary nl = new Dictionary(Language.nl);
		assertTrue(nl.getLemmas("bananen").contains("banaan"));
		// "groepen" is expected to have two lemmas.
		assertEquals(2, nl.getLemmas("groepen").size());
	}

	@Test
	public void generatesInflectedVariants() throws GrouperException {
		Dictionary en = new Dictionary(Language.en);
		// Variants include the plural and a reordered "of" phrase. "o.k." yields only itself.
		assertEquals("[food selection, food selections, selections of food]", en.generateVariantTerms("selection of food").toString());
		assertEquals("[o.k.]", en.generateVariantTerms("o.k.").toString());

		Dictionary fr = new Dictionary(Language.fr);
		assertTrue(fr.generateVariantTerms("geste commercial").contains("gestes commerciaux"));
		assertEquals("[beaux-frères]", fr.generateVariantTerms("beau-frère").toString());
		assertEquals("[complets, complètes, complète]", fr.generateVariantComponents("complet").toString());

		Dictionary de = new Dictionary(Language.de);
		// The comparison goes through toArray, so it also checks the order of the variant
		// components.
		assertEquals(Arrays.asList("weisem", "weisen", "weiser", "weises", "weise"),
				Arrays.asList(de.generateVariantComponents("weis").toArray()));
		assertEquals("[schatz, schatze, schatzes, schätzen]", de.generateVariantTerms("schätze").toString());
	}
}
