/*
 * Tests TermNormalizer against Dictionary instances for several languages. It covers lemmatisation
 * through the dictionary, splitting person names into normalized components, and building grouping
 * keys that should match across word orders and spellings. Some tests only print each term next to
 * its result for a person to inspect; others assert exact lemmas, component counts or key
 * equality. Most tests build their own Dictionary, sometimes loading go words or a user resource
 * first, before they construct the normalizer. The key tests set the plain-permutation word limit
 * before calling makeNormalizedKey.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.NormalizedAndOrigForm;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TermNormalizerTest {

	/**
	 * English dictionary shared by the tests that do not build their own; JUnit runs setUp before
	 * every test, so each test gets a fresh instance.
	 */
	Dictionary dictionary = null; 
	
	
	@Before
	public void setUp() throws Exception {
		// build a default dictionary
		dictionary = new Dictionary(Language.en);
	}
	
	@Test
	public final void test_en_lemmatise_for_synorules() throws GrouperException {
		Dictionary dict = new Dictionary(Language.en);
		TermNormalizer tn = new TermNormalizer(dict);
		// Pairs of singular and plural forms, misspellings and reworded phrases; the test has no
		// assertion and passes unless lemmatisation throws, so the printed lines must be checked
		// by eye.
		String[] terms = {"noise","noisy",
				          "bell boy","bell boys",
				          "receptionists", "receptionist", 
				          "bathrobes", "bathrbes", "bathropes",
				          "maintnace guy", "maintenance guys", "maintenance men",
				          "front desk employees", "front desk employe",
				          "prices/quality", "price-cuts",
				          "tribal king", "king of the tribe",				          
				          };
		for (String term : terms) {
			System.out.print(term + " => ");
			System.out.println(tn.lemmatiseFromDictionary(term));
		}
	}

	@Test
	public final void test_de_lemmatise_for_synorules() throws GrouperException {
		Dictionary dict = new Dictionary(Language.de);
		TermNormalizer tn = new TermNormalizer(dict);
		String[] terms = {"ansicht der verfasser"
				          };
		for (String term : terms) {
			System.out.print(term + " => ");
			System.out.println(tn.lemmatiseFromDictionary(term));
		}
	}

	
	@Test
	public final void test_it_lemmatise_for_synorules() throws GrouperException {
		Dictionary dict = new Dictionary(Language.it);
		// Go words are loaded into the dictionary before the normalizer is built from it, the same
		// order used by the Spanish, French and Dutch tests.
		dict.loadGoWords();
		TermNormalizer tn = new TermNormalizer(dict);
		String[] terms = {"signor anni", "16 anni",
				             "lunghe attese", "lunga attesa"
				          };
		for (String term : terms) {
			System.out.print(term + " => ");
			System.out.println(tn.lemmatiseFromDictionary(term));
		}
	}

	@Test
	public final void test_es_lemmatise_for_synorules() throws GrouperException {
		Dictionary dict = new Dictionary(Language.es);
		dict.loadGoWords();
		TermNormalizer tn = new TermNormalizer(dict);
		String[] terms = {"cercana", "cercano",
				          "no me gusto", "no me gustó"
				          };
		for (String term : terms) {
			System.out.print(term + " => ");
			System.out.println(tn.lemmatiseFromDictionary(term));
		}
	}

	
	@Test
	public final void test_fr_lemmatise_for_synorules() throws GrouperException {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\French Opinions\\Opinions__(French).xml";
		Dictionary dict = new Dictionary(Language.fr);
		// The user resource is read from a relative path, so this test depends on the working
		// directory it is run from.
		dict.loadUserResourceFromSpssml(userResourceSPSSMLFile);
		dict.loadGoWords();
		TermNormalizer tn = new TermNormalizer(dict);
		String[] terms = {"crasseux", "crasseuse","crasseuses",
				          "poisseux", "cheveux", "amiables", "amiable",
				          "député", "depute",
				          "dépite", "dépité"
				          }; 
		
	
		for (String term : terms) {
			System.out.print(term + " => ");
			System.out.println(tn.lemmatiseFromDictionary(term));
		}
	
		// Feminine and plural forms must lemmatise to the masculine singular, so crasseuse and
		// crasseuses both give crasseux, and cheveux loses its plural x to give cheveu. Accented
		// words such as député and dépité must come back unchanged.
		Assert.assertTrue(tn.lemmatiseFromDictionary("crasseux").equals("crasseux"));
		Assert.assertTrue(tn.lemmatiseFromDictionary("crasseuse").equals("crasseux"));
		Assert.assertTrue(tn.lemmatiseFromDictionary("crasseuses").equals("crasseux"));
		Assert.assertTrue(tn.lemmatiseFromDictionary("poisseux").equals("poisseux"));
		Assert.assertTrue(tn.lemmatiseFromDictionary("poisseuses").equals("poisseux"));
		Assert.assertTrue(tn.lemmatiseFromDictionary("cheveux").equals("cheveu"));
		Assert.assertTrue(tn.lemmatiseFromDictionary("amiables").equals("amiable"));
		Assert.assertTrue(tn.lemmatiseFromDictionary("amiable").equals("amiable"));
		Assert.assertTrue(tn.lemmatiseFromDictionary("député").equals("député"));
		Assert.assertTrue(tn.lemmatiseFromDictionary("dépité").equals("dépité"));
	}

	@Test
	public final void test_nl_lemmatise_for_synorules() throws GrouperException {
		Dictionary dict = new Dictionary(Language.nl);
		dict.loadGoWords();
		TermNormalizer tn = new TermNormalizer(dict);
		String[] terms = {"groet", "groot"
				          };
		for (String term : terms) {
			System.out.print(term + " => ");
			System.out.println(tn.lemmatiseFromDictionary(term));
			// Each term must be its own lemma, so the two similar spellings groet and groot are
			// not merged into one.
			Assert.assertTrue("Term and lemma are the same", term.equals(tn.lemmatiseFromDictionary(term))); 
		}
	}
	
	
	@Test
	public final void test_en_getNormalizedComponentPersonName() {
		TermNormalizer tn = new TermNormalizer(dictionary);
		// The phrase has four words but two components are expected, because the function words
		// "of" and "the" are dropped.
		List<NormalizedAndOrigForm> components = tn.getNormalizedComponentsPersonName("king of the tribe", false);
		System.out.println(components);
		Assert.assertTrue("Expect king.tribe  and not king.the.tribe", components.size() == 2);
	}

	@Test
	public final void test_pt_Defect_74102() throws GrouperException {
		String userResourceSPSSMLFile = "..\\LinguisticResources\\applications\\Portuguese Opinions\\Opinions__(Portuguese).xml";
		Dictionary dict = new Dictionary(Language.pt);
		TermNormalizer tn = new TermNormalizer(dict);
		// A name with an initial and a token that ends in a digit; the result is only printed, and
		// the test fails only if an exception is thrown.
		List<NormalizedAndOrigForm> components = tn.getNormalizedComponentsPersonName("jane f. doe6", false);
		System.out.println(components);
	}

	@Test
	public final void test_en_getNormalizedComponentPersonName_2() {
		TermNormalizer tn = new TermNormalizer(dictionary);
		List<NormalizedAndOrigForm> components = tn.getNormalizedComponentsPersonName("john ng", false);
		System.out.println(components);
		// Two-letter surnames such as ng and ac must survive as components. The middle initials
		// "a." and "a" must be dropped, so each of the four names yields 2 components.
		Assert.assertTrue(components.size() == 2);
		components = tn.getNormalizedComponentsPersonName("john ac", false);
		System.out.println(components);
		Assert.assertTrue(components.size() == 2);
		components = tn.getNormalizedComponentsPersonName("john a. ac", false);
		Assert.assertTrue(components.size() == 2);
		components = tn.getNormalizedComponentsPersonName("john a ac", false);
		Assert.assertTrue(components.size() == 2);		
	}
	
	
	@Test
	public final void test_permutation(){
		TermNormalizer tn = new TermNormalizer(dictionary);
		// With the limit set to 4, a four-word term is treated as a plain permutation, so two
		// orderings of the same four words must give the same key.
		tn.setNumberOfPlainPermutedWords(4);
		String key1 = tn.makeNormalizedKey("local area wireless network", "Unknown");
		String key2 = tn.makeNormalizedKey("wireless local area network", "Unknown");
		// The Java assert statement is checked only when the JVM runs with assertions enabled
		// (-ea); the Assert.assertTrue calls below are always checked.
		assert(key1.equals(key2));
		
		key1 = tn.makeNormalizedKey("software maintenance 1 year", "Unknown");
		key2 = tn.makeNormalizedKey("1-year software maintenance", "Unknown");
		String key3 = tn.makeNormalizedKey("1 year software maintenance", "Unknown");
		// The hyphenated "1-year", the spaced "1 year" and the word order with the year last are
		// all expected to reduce to one key.
		Assert.assertTrue(key1.equals(key2));
		Assert.assertTrue(key1.equals(key3));
	}

	@Test
	public final void test_number_permutation(){
		TermNormalizer tn = new TermNormalizer(dictionary);
		tn.setNumberOfPlainPermutedWords(3);
		// Only prints the keys for "n°", "no #" and the unspaced "n°1" forms in both word orders,
		// so they can be compared by eye.
		String key1 = tn.makeNormalizedKey("main wheel n° 2", "Component");
		System.out.println(key1);
		String key2 = tn.makeNormalizedKey("n° 2 main wheel", "Component");
		System.out.println(key2);
		key1 = tn.makeNormalizedKey("main wheel no # 2", "Component");
		System.out.println(key1);
		key2 = tn.makeNormalizedKey("no # 2 main wheel", "Component");
		System.out.println(key2);
		System.out.println(tn.makeNormalizedKey("main wheel n°1", "Component"));
		System.out.println(tn.makeNormalizedKey("n°1 main wheel", "Component"));
	}
	
	@Test
	public final void test_permutation_after_SynonymyRules(){
		TermNormalizer tn = new TermNormalizer(dictionary);
		tn.setNumberOfPlainPermutedWords(3);
		// Uses the overload that takes a third string, passing the same value for all three
		// surface variants; all three keys are expected to be equal.
		String key1 = tn.makeNormalizedKey("software maintenance 1 year", "Unknown", "swma 1 yr");
		String key2 = tn.makeNormalizedKey("1-year software maintenance", "Unknown", "swma 1 yr");
		String key3 = tn.makeNormalizedKey("1 year software maintenance", "Unknown", "swma 1 yr");
		assert(key1.equals(key2));
		assert(key1.equals(key3));
	}
	
	
	@Test
	public final void test_permutatedName() {
		TermNormalizer tn = new TermNormalizer(dictionary);
		tn.setNumberOfPlainPermutedWords(4);
		// The first call uses the Person type and the second uses Unknown. With the words
		// reversed, both are expected to give the same key.
		String key1 = tn.makeNormalizedKey("john kennedy", "Person");
		String key2 = tn.makeNormalizedKey("kennedy john", "Unknown");
		assert(key1.equals(key2));
	}
	
	@Test
	public final void test_it() {
		Dictionary d;
		// A GrouperException is printed and then fails this
		// test.
		try {
			d = new Dictionary(Language.it);
			
			TermNormalizer tn = new TermNormalizer(d);
			tn.setNumberOfPlainPermutedWords(4);
			// Compares the corpus-or-dictionary lemma of the plural phrase with the dictionary
			// lemma of the singular one. Any GrouperException is printed and turned into a test
			// failure that carries the exception text.
			String key1 = tn.lemmatiseFromCorpusOrDictionary("lunghe attese");
			String key2 = tn.lemmatiseFromDictionary("lunga attesa"); 

			assert(key1.equals(key2));
			System.out.println(key1 + "\t" + key2);
		} catch (GrouperException e) {
			e.printStackTrace();
			Assert.fail(e.toString());
		}
		
	}

	@Test
	public final void test_Defect_73930() {			
		TermNormalizer tn = new TermNormalizer(dictionary);
		String termTypeName = "Person";
		boolean useSpellCorrection = false;
		
		// For Person terms the middle initial, with or without a period, is dropped, and the
		// remaining components come out sorted and joined with dots: john e doe gives doe.john.
		String key0 = tn.makeNormalizedKey("john e doe", termTypeName, useSpellCorrection);
		System.out.println(key0);
		Assert.assertTrue(key0.equals("doe.john"));
		
		String key1 = tn.makeNormalizedKey("john e. doe", termTypeName, useSpellCorrection);
		System.out.println(key1);
		Assert.assertTrue(key1.equals("doe.john"));							
		
		String key2 = tn.makeNormalizedKey("john doe", termTypeName, useSpellCorrection);	    
		System.out.println(key2);
		Assert.assertTrue(key2.equals("doe.john"));							
		
		// Under the Unknown type the initial is kept as a component. Sorted alphabetically (doe,
		// e, john), the key becomes doe.e.john.
		String unknownKey = tn.makeNormalizedKey("john e doe", "Unknown", useSpellCorrection);
		System.out.println(unknownKey);
		Assert.assertTrue(unknownKey.equals("doe.e.john"));	

	}
	
}
