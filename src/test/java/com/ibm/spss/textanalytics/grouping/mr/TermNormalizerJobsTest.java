/*
 * Checks that a TermNormalizer loaded with word links turns terms into dot-joined keys and
 * lemmatises terms from the dictionary or from loaded links. Base, misspelling, split and lead
 * links are each applied. In the first test, first names are loaded before the normalizer is
 * built. Person grouping is switched on partway through, so only the assertion after that call
 * sees it.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import static org.junit.Assert.assertEquals;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;

import java.util.Arrays;

import org.junit.Test;

public class TermNormalizerJobsTest {

	@Test
	public void makesKeysFromLinks() throws GrouperException {
		Dictionary en = new Dictionary(Language.en);
		en.loadFirstNames();
		TermNormalizer tn = new TermNormalizer(en);
		tn.load(Arrays.asList(new WordLink("apples", LinkType.HAS_BASE, "apple"),
				new WordLink("aple", LinkType.MISSPELLING_OF, "apple"),
				new WordLink("applecart", LinkType.HAS_COMPONENTS_SPLIT, "apple cart"),
				new WordLink("dental", LinkType.HAS_LEAD, "dentistry")));
		// "Applecart" is lower-cased and then split by the HAS_COMPONENTS_SPLIT link into apple
		// and cart.
		assertEquals("apple.cart", tn.makeNormalizedKey("Applecart", "Unknown"));
		assertEquals("aple.pie", tn.makeNormalizedKey("aple pie", "Unknown"));
		assertEquals("apple.pie", tn.makeNormalizedKey("aple pie", "Unknown", true));
		// The HAS_LEAD link replaces "dental" with "dentistry" in the key.
		assertEquals("dentistry.extraction", tn.makeNormalizedKey("dental extraction", "Unknown", "extraction dental"));
		// "of" drops out of the key, leaving arrival before time.
		assertEquals("arrival.time", tn.makeNormalizedKey("time of arrival", "Unknown"));
		assertEquals("in.time", tn.makeNormalizedKey("in-time", "Unknown"));
		// The HAS_BASE link turns "apples" into "apple" inside a longer term, while the other
		// words keep their order.
		assertEquals("warm.apple.pie.cake", tn.makeNormalizedKey("warm apples pie cake", "Unknown"));
		assertEquals("doe.john", tn.makeNormalizedKey("john e. doe", "Person"));
		tn.setPersonGrouping(true);
		// After setPersonGrouping(true), a Person term keys on "kennedy" alone. Before it, "john
		// e. doe" still gave "doe.john".
		assertEquals("kennedy", tn.makeNormalizedKey("john kennedy", "Person"));

		Dictionary fr = new Dictionary(Language.fr);
		fr.loadGoWords();
		TermNormalizer frTn = new TermNormalizer(fr);
		// "du" drops out, and "député" loses its accents while "limité" keeps its own.
		assertEquals("depute.limité", frTn.makeNormalizedKey("limité du député", "Unknown"));
	}

	@Test
	public void lemmatisesFromTheDictionaryOrTheCorpus() throws GrouperException {
		TermNormalizer tn = new TermNormalizer(new Dictionary(Language.fr));
		assertEquals("crasseux de cheveu", tn.lemmatiseFromDictionary("crasseuses de cheveux"));
		tn.load(Arrays.asList(new WordLink("cheveux", LinkType.HAS_BASE, "tifs")));
		assertEquals("crasseux tifs", tn.lemmatiseFromCorpusOrDictionary("crasseuses cheveux"));
	}
}
