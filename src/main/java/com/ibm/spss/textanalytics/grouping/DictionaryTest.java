/*
 * JUnit 4 tests for the grouping Dictionary, one Language per test. They cover stemming, lemma and
 * root lookup, variant-term and variant-component generation, splitting terms into components,
 * go-word suffix matching and verb lookup. Every test builds its own Dictionary instances, so
 * tests share no state except the static stop-word set used by the verb-noun pair test. Many tests
 * only print results; the asserting ones often compare a collection's toString, so they rely on
 * the order the Dictionary returns. A GrouperException from building or loading is turned into a
 * JUnit failure.
 */
package com.ibm.spss.textanalytics.grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene.NounAndOriginalCompound;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary.ComponentPosition;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/**
 * The test methods are independent and can run in any order. Several of them read SPSSML files,
 * word lists or extraction repositories at relative or absolute paths, so they pass only where
 * those files exist.
 */
public class DictionaryTest {

	/**
	 * Runs before each test but does nothing, because each test creates the Dictionary it needs.
	 */
	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Loads an English user resource file and checks that both the optional elements and the fuzzy
	 * excludes were filled. The relative path is resolved against the working directory of the
	 * test run.
	 */
	@Test
	public final void test_en_load_security_intelligence() {
			try {
				Dictionary d = new Dictionary(Language.en);
				String spssmlFilePath = "../LinguisticResources/applications/English Security Intelligence/Security__Intelligence__(English).xml";
				d.loadUserResourceFromSpssml(spssmlFilePath);
				assertTrue("Expect optional elements to have been loaded", !d.getUserOptionalElements().isEmpty());
				// The null check comes first, so a missing fuzzy-exclude collection fails the
				// assertion instead of throwing from isEmpty.
				assertTrue("Expect fuzzy excludeelements to have been loaded", 
						(d.getFuzzyExcludes() != null && !d.getFuzzyExcludes().isEmpty()));
		
			} catch (GrouperException e) {
				System.err.println(e);
				fail("Dictionary initialization exception: " + e);
			}
	}
	
	/**
	 * Builds a Dictionary for Language.nl and loads a Dutch resource file from an absolute Windows
	 * path. It makes no assertions, so it passes whenever loading throws no GrouperException.
	 */
	@Test
	public final void test_en_load_DutchOpinions() {
			try {
				Dictionary d = new Dictionary(Language.nl);
				String spssmlFilePath = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\LinguisticResources\\applications\\Dutch Opinions\\Opinions__(Dutch).xml";
				d.loadUserResourceFromSpssml(spssmlFilePath);
			} catch (GrouperException e) {
				System.err.println(e);
				fail("Dictionary initialization exception: " + e);
			}
	}
	
	/**
	 * Prints the roots of one word, then dumps the remove2add_HAS_BASE map. It reads that field
	 * directly, which is possible because the test is in the Dictionary's package.
	 */
	@Test
	public final void test_en() {
			try {
				Dictionary d = new Dictionary(Language.en);
				System.out.println("ROOTS woolen:" + d.getRoots("woolen"));
				// Each key maps to a list, and each list entry is printed as "entry => key",
				// reversing the map's direction for display.
				for(String remove : d.remove2add_HAS_BASE.keySet()) {
					List<String> adds = d.remove2add_HAS_BASE.get(remove);
					for(String add : adds) {
						System.out.println(add + " => " + remove);
					}
				}
		} catch (GrouperException e) {
			System.err.println(e);
			fail("Dictionary initialization exception");
		}
	}

	/**
	 * Checks that singular and plural forms reduce to one stem: "butterflies" and "butterfly" both
	 * give "butterfl". The English dictionary is also expected to give "bambini" and "bambino" the
	 * shared stem "bambin".
	 */
	@Test
	public final void test_en_stemmer() {
			try {
				Dictionary d = new Dictionary(Language.en);
				// If getStem returned null, equals would throw a NullPointerException, which JUnit
				// reports as an error rather than an assertion failure.
				assertTrue(d.getStem("butterflies").equals("butterfl"));
				assertTrue(d.getStem("butterfly").equals("butterfl"));
				assertTrue(d.getStem("friendships").equals("friendship"));
				assertTrue(d.getStem("friendship").equals("friendship"));
				assertTrue(d.getStem("bambini").equals("bambin"));
				assertTrue(d.getStem("bambino").equals("bambin"));
		} catch (GrouperException e) {
			System.err.println(e);
			fail("Dictionary initialization exception");
		}
	}

	/**
	 * Exercises Portuguese root and derived-from lookups with accented and unaccented spellings
	 * and only prints them. After that it loads a user resource file and prints the variants of
	 * one term.
	 */
	@Test
	public final void test_pt() {
			try {
				Dictionary d = new Dictionary(Language.pt);
				System.out.println("ROOTS cardiaco:" + d.getRoots("card\u00edaco"));
				System.out.println("DERIVED FROM cardiaco:" + d.getDerivedFrom("card\u00edaco"));
				d.printDerivedFrom();
				System.out.println(d.getRoots("cardiaca"));
				System.out.println(d.getDerivedFrom("card\u00edacas"));
				System.out.println("ROOTS cardiacas:" + d.getRoots("cardiacas"));
				
				String spssmlFilePath = "../LinguisticResources/applications/Portuguese Opinions/Opinions__(Portuguese).xml";
				// The resource is loaded only after the plain dictionary lookups, so the printed
				// variants are generated with the user resource in place.
				d.loadUserResourceFromSpssml(spssmlFilePath);
				Set<String> variants = d.generateVariantTerms("disponivel");
				System.out.println(variants);

		} catch (GrouperException e) {
			System.err.println(e);
			fail("Dictionary initialization exception");
		}
	}

	/**
	 * Times variant generation over a large English word list read one term per line. It counts
	 * the terms and the total number of generated forms, then prints both with the elapsed
	 * milliseconds.
	 */
	@Test
	public final void test_generateVariantTerms_en_PERFORMANCE() {
			try {
				Dictionary d = new Dictionary(Language.en);
				// Go words are loaded before any generateVariantTerms call, as in every other
				// variant-generation test.
				d.loadGoWords();
				BufferedReader br = new BufferedReader(new FileReader ("C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\Wordlists\\500K_en_terms.txt"));
				int nbTerms=0;
				int nbVariantForms=0;
				String line = br.readLine();
				// The clock starts after the reader is opened and the first line is read. The
				// reported time covers generation plus the remaining reads.
				long start = System.currentTimeMillis();
				while (line != null) {
					nbTerms++;
		            Set<String> variants = d.generateVariantTerms(line);
		            // Sums the size of each returned set. A term with no variants adds 0, and
		            // duplicates across different terms are counted again.
		            nbVariantForms+=variants.size();
			        line = br.readLine();
		        }
		        br.close();
		        System.out.println(System.currentTimeMillis()-start + " msecs");
		        System.out.println("Generated " +  nbVariantForms + " inflected forms from " +  nbTerms + " terms");
	
			} catch (GrouperException e) {
			fail("Dictionary initialization exception:" + e);
		} catch (IOException e) {
			// An IOException, such as a missing word-list file, is only printed, so it does not
			// fail the test.
			e.printStackTrace();
		}
	}
	
	/**
	 * English variants usually pluralise the last word only, as in "warm apple pie" giving "warm
	 * apple pies". In most cases the input form itself is not returned, but "o.k." comes back as
	 * itself. The expected strings are in alphabetical order, so these asserts depend on how the
	 * returned set orders its elements.
	 */
	@Test
	public final void test_generateVariantTerms_en() {
			try {
				Dictionary d = new Dictionary(Language.en);
				d.loadGoWords();
				assertEquals(d.generateVariantTerms("androgen dependent epididymal secretory protein").toString(), 
							 "[androgen dependent epididymal secretory proteins]");
				assertEquals(d.generateVariantTerms("warm apple pie").toString(), 
							 "[warm apple pies]");
				// A hyphenated compound is pluralised on its last part only, giving "horse-shoes".
				Set<String> variants = d.generateVariantTerms("horse-shoe");
				assertEquals(variants.toString(), "[horse-shoes]");
				// A noun-"of"-noun phrase also yields the inverted compound and its plural:
				// "selection of food" gives "food selection" and "food selections" as well as
				// "selections of food".
				assertEquals(d.generateVariantTerms("selection of food").toString(), 
						 	"[food selection, food selections, selections of food]");
				
				assertEquals(d.generateVariantTerms("o.k.").toString(), 
					 	"[o.k.]");
				
				// The possessive inside "prime-minister's" is left unchanged; only the final word
				// "time" becomes "times".
				assertEquals(d.generateVariantTerms("prime-minister's question time").toString(), 
						"[prime-minister's question times]");
				System.out.println(d.generateVariantTerms("prime-minister's question time"));
				
		} catch (GrouperException e) {
			fail("Dictionary initialization exception:" + e);
		}
	}
	
	
	/**
	 * Italian puts the head noun first, so "personale della reception" is pluralised on its first
	 * word. The prepositional phrase stays as it is.
	 */
	@Test
	public final void test_generateVariantTerms_it() {
			try {
				Dictionary d = new Dictionary(Language.it);
				d.loadGoWords();
				assertEquals(d.generateVariantTerms("personale della reception").toString(), 
							 "[personali della reception]");

		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	
	
	/**
	 * French variants cover gender and number. For example, "autrichien" must produce
	 * "autrichienne", "autrichiennes" and "autrichiens". In noun-preposition-noun terms such as
	 * "tarte tatin" or "prise d'otage", only the first word is inflected.
	 */
	@Test
	public final void test_generateVariantTerms_fr() {
			try {
				Dictionary d = new Dictionary(Language.fr);
				d.loadGoWords();
				System.out.println(d.generateVariantTerms("chien"));
				assertTrue(d.generateVariantTerms("autrichien").contains("autrichienne"));
				assertTrue(d.generateVariantTerms("autrichien").contains("autrichiennes"));
				assertTrue(d.generateVariantTerms("autrichien").contains("autrichiens"));
				System.out.println(d.generateVariantTerms("tarte tatin"));
				assertEquals(d.generateVariantTerms("tarte tatin").toString(), "[tartes tatin]");
				System.out.println(d.generateVariantTerms("prise d'otage"));
				assertTrue(d.generateVariantTerms("prise d'otage").contains("prises d'otage"));
				// In "beau-frère", unlike "ultra-propre" below, both hyphenated parts are
				// inflected, giving "beaux-frères" with the irregular -eaux plural.
				assertEquals(d.generateVariantTerms("beau-fr\u00e8re").toString(), "[beaux-fr\u00e8res]");
				System.out.println(d.generateVariantTerms("dext\u00e9rit\u00e9"));
				assertTrue(d.generateVariantTerms("dext\u00e9rit\u00e9").contains("dext\u00e9rit\u00e9s"));
				System.out.println(d.generateVariantTerms("dext\u00e9rite"));
				// The misaccented inputs show that variants follow the letters as typed.
				// "dextérite" yields the forms without the final e ("dextérit", "dextérits") plus
				// "dextérites". "dexterité" instead yields the "ée", "ées" and "és" endings.
				assertEquals(d.generateVariantTerms("dext\u00e9rite").toString(), 
							"[dext\u00e9rit, dext\u00e9rites, dext\u00e9rits]");
				System.out.println(d.generateVariantTerms("dexterit\u00e9"));
				assertEquals(d.generateVariantTerms("dexterit\u00e9").toString(), 
							"[dexterit\u00e9e, dexterit\u00e9es, dexterit\u00e9s]");
				
				assertEquals(d.generateVariantTerms("digne d'int\u00e9r\u00eat").toString(), "[dignes d'int\u00e9r\u00eat]");
				assertEquals(d.generateVariantTerms("bouff\u00e9e d'oxyg\u00e8ne").toString(), "[bouff\u00e9es d'oxyg\u00e8ne]");
				assertTrue(d.generateVariantTerms("id\u00e9e d'am\u00e9lioration").contains("id\u00e9es d'am\u00e9lioration"));
				assertTrue(d.generateVariantTerms("ide\u00e9 d'amelioration").contains("ide\u00e9s d'amelioration"));
				// Here only the part after the hyphen takes the plural, so "ultra-propre" gives
				// just "ultra-propres".
				assertEquals(d.generateVariantTerms("ultra-propre").toString(), "[ultra-propres]");
				assertTrue(d.generateVariantTerms("ultra-precis").contains("ultra-precises"));
				assertTrue(d.generateVariantTerms("discret").contains("discr\u00e8te"));
				assertTrue(d.generateVariantTerms("livr\u00e9 dans les temps").toString().contains("livr\u00e9s dans les temps"));
				assertTrue(d.generateVariantTerms("point d'am\u00e9lioration").toString().contains("points d'am\u00e9lioration"));
				Set<String> variants = d.generateVariantTerms("aujourd'hui");
				System.out.println(variants);
				assertTrue(d.generateVariantTerms("arm\u00e9e de l'air").toString().contains("arm\u00e9es de l'air"));
				assertTrue(d.generateVariantTerms("haut de gamme").toString().contains("hauts de gamme"));
				// Both words of "geste commercial" are pluralised, and the adjective takes the
				// irregular -al to -aux ending: "gestes commerciaux".
				assertTrue(d.generateVariantTerms("geste commercial").toString().contains("gestes commerciaux"));
				assertTrue(d.generateVariantTerms("proche de l'excellence").toString().contains("proches de l'excellence"));
				System.out.println(d.generateVariantTerms("chahuteur"));
				System.out.println(d.generateVariantTerms("austerit\u00e9"));
		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	
	/**
	 * Checks only how many Spanish variant components are produced: exactly 4 each for "cercano"
	 * and "cerco". The test prints the sets but does not compare their contents.
	 */
	@Test
	public final void test_generateVariantComponents_es() {
			try {
				Dictionary d = new Dictionary(Language.es); 
				d.loadGoWords();
				System.out.println(d.generateVariantComponents("cercano"));
				assertTrue(d.generateVariantComponents("cercano").size() == 4);
				System.out.println(d.generateVariantComponents("cerco"));
				assertTrue(d.generateVariantComponents("cerco").size() == 4);
		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}

	
	/**
	 * French component variants add gender forms with accent changes: "complet" gives "complète"
	 * and "complètes" as well as "complets". For "très peu varié" only the last word is inflected.
	 * These expected strings are not alphabetical, unlike the generateVariantTerms expectations.
	 * For example, "dextérite" is listed here as [dextérit, dextérits, dextérites], so the two
	 * methods return differently ordered sets.
	 */
	@Test
	public final void test_generateVariantComponents_fr() {
			try {
				Dictionary d = new Dictionary(Language.fr); 
				d.loadGoWords();
				System.out.println(d.generateVariantComponents("chahuteur"));
				assertEquals(d.generateVariantComponents("complet").toString(),"[complets, compl\u00e8tes, compl\u00e8te]");
				assertEquals(d.generateVariantComponents("dext\u00e9rit\u00e9").toString(), 
							"[dext\u00e9rit\u00e9s]");
				assertEquals(d.generateVariantComponents("dexterit\u00e9").toString(), 
						"[dexterit\u00e9s]");
				assertEquals(d.generateVariantComponents("dext\u00e9rite").toString(), 
						"[dext\u00e9rit, dext\u00e9rits, dext\u00e9rites]");
				assertEquals(d.generateVariantComponents("tr\u00e8s peu vari\u00e9").toString(), 
						"[tr\u00e8s peu vari\u00e9s, tr\u00e8s peu vari\u00e9e, tr\u00e8s peu vari\u00e9es]");
				System.out.println(d.generateVariantComponents("austerit\u00e9"));
				System.out.println(d.generateVariantComponents("aust\u00e9rite"));
				System.out.println(d.generateVariantComponents("ultrafrais"));

		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	
	@Test
	public final void test_generateVariantComponents_de() {
			try {
				Dictionary d = new Dictionary(Language.de); 
				d.loadGoWords();
				// "weise" and "weis" produce the same inflection set, except that each input is
				// left out while the other base form is included.
				assertEquals(d.generateVariantComponents("weise").toString(), "[weisem, weisen, weiser, weises, weis]");
				assertEquals(d.generateVariantComponents("weis").toString(), "[weisem, weisen, weiser, weises, weise]");
				
				// assertEquals on two Sets compares their contents and ignores order. So for
				// single German words the component variants and the term variants must be the
				// same forms, even if they print differently.
				assertEquals(d.generateVariantComponents("weis"), d.generateVariantTerms("weis"));
				assertEquals(d.generateVariantComponents("weise"), d.generateVariantTerms("weise"));
				assertEquals(d.generateVariantComponents("b\u00f6se"), d.generateVariantTerms("b\u00f6se"));
				
				assertEquals(d.generateVariantComponents("kostengr\u00fcnde"), d.generateVariantTerms("kostengr\u00fcnde"));
				// Only the size is checked. The message lists the five forms expected, which
				// include umlaut-free spellings of the plural "kostengründe".
				assertTrue("Expect: [kostengrundes, kostengrunds, kostengrund, kostengrunde, kostengr\u00fcnd]",
						d.generateVariantComponents("kostengr\u00fcnde").size() == 5);
				
				assertEquals(d.generateVariantComponents("vage").toString(), "[vagem, vagen, vager, vages, vag]");
				assertEquals(d.generateVariantComponents("vage").toString(), "[vagem, vagen, vager, vages, vag]");
				assertEquals(d.generateVariantComponents("mue\u00dfig").toString(), "[mue\u00dfige, mue\u00dfigem, mue\u00dfigen, mue\u00dfiger, mue\u00dfiges]");
				// From the umlauted plural "schätze" the term variants go back to the singular
				// "schatz" and its inflections, keeping "schätzen" as the only umlauted form.
				assertEquals(d.generateVariantTerms("sch\u00e4tze").toString(), "[schatz, schatze, schatzes, sch\u00e4tzen]");
			} catch (GrouperException e) {
				fail("Dictionary initialization exception");
		} 
	}
	
	/**
	 * Runs German generation without calling loadGoWords first. It asserts that "sympatisch"
	 * yields at least five forms from both methods and that "mueßig" yields exactly five. The
	 * spacing variants of the slash and hyphen compound are only printed.
	 */
	@Test
	public final void test_generateVariantTerms_de() {
			try {
				Dictionary d = new Dictionary(Language.de); 
				System.out.println(d.generateVariantTerms("zuverl\u00e4ssig"));
				System.out.println(d.generateVariantTerms("sympatisch"));
				assertTrue(d.generateVariantTerms("sympatisch").size() >= 5);
				System.out.println(d.generateVariantComponents("sympatisch"));
				assertTrue(d.generateVariantComponents("sympatisch").size() >= 5);
				System.out.println(d.generateVariantComponents("preis/leistungsverh\u00e4ltnis"));
				System.out.println(d.generateVariantComponents("preis-/leistungsverh\u00e4ltnis"));
				assertEquals(d.generateVariantTerms("mue\u00dfig").toString(), "[mue\u00dfige, mue\u00dfigem, mue\u00dfigen, mue\u00dfiger, mue\u00dfiges]");
				System.out.println(d.generateVariantTerms("preis-leistungsverh\u00e4ltnis"));
				System.out.println(d.generateVariantTerms("preis - leistungsverh\u00e4ltnis"));
				System.out.println(d.generateVariantTerms("preis -leistungsverh\u00e4ltnis"));
				System.out.println(d.generateVariantTerms("preis- leistungsverh\u00e4ltnis"));
				System.out.println(d.generateVariantTerms("preis/leistungsverh\u00e4ltnis"));
		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	/**
	 * Adds a leading-wildcard go suffix, compiles it and checks matching. Both the bare word and a
	 * compound ending in it are go words. The "oe" spelling is accepted by isGoWord but rejected
	 * by isGoWordStrict.
	 */
	@Test
	public final void test_GoSuffixes_de() {
			try {
				Dictionary d = new Dictionary(Language.de); 
				d.loadGoWords();
				d.addGoSuffix("*m\u00f6glichkeit");
				// The suffix is compiled after it is added and before any isGoWord check, so the
				// checks see the new pattern.
				d.compileGoSuffixes();
				assertTrue(d.isGoWord("m\u00f6glichkeit"));
				assertTrue(d.isGoWord("fitnessm\u00f6glichkeit"));
				assertTrue(d.isGoWord("fitnessmoeglichkeit"));
				assertFalse(d.isGoWordStrict("fitnessmoeglichkeit"));

		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	
	/**
	 * For the German noun "kompetenz", the expected roots are six inflected forms of the adjective
	 * "kompetent" rather than one base form.
	 */
	@Test
	public final void test_getRoots_de() {
			try {
				Dictionary d = new Dictionary(Language.de);
				// The expected roots are compared by toString, so their order matters. A
				// GrouperException fails the test here.
				Set<String> lemmas = d.getRoots("kompetenz");
				assertTrue(lemmas.toString().equals("[kompetent, kompetentes, kompetenter, kompetente, kompetenten, kompetentem]"));
				System.out.println(d.getLemmaList("sympatischer"));
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	/**
	 * For each word, prints both the HAS_BASE lemmas and the HAS_ROOT roots side by side. The list
	 * includes the form "xxxbutterflies", which is not a dictionary word, next to its real
	 * counterparts.
	 */
	@Test
	public final void test_getLemmas_en() {
			try {
				Dictionary d = new Dictionary(Language.en); 
				String[] words = {"working", "butterflies", "butterfly", "xxxbutterflies", "satisfaction", 
						"secretarial", "secretaries", "cells", "cellular"};
				for(String word : words) {
					List<String> lemmas = d.getLemmaList(word);
					System.out.println(word + " HAS_BASE> " + lemmas);
					List<String> roots = d.getRootList(word);
					System.out.println(word + "  HAS_ROOT  " + roots);
				}
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	
	/**
	 * Only prints English roots for adjectives and a plural noun; nothing is asserted.
	 */
	@Test
	public final void test_Roots_en() {
			try {
				Dictionary d = new Dictionary(Language.en); 
				String[] words = {"dental", "judaic", "iridic", "iritic", "jumpers"};
				for(String word : words) {
					List<String> roots = d.getRootList(word);
					System.out.println(word + "  HAS_ROOT  " + roots);
				}
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	
	
	/**
	 * Prints the English lemma list of "loss"; the test passes unless building the Dictionary
	 * fails.
	 */
	@Test
	public final void test_en_Defect_73886() {
			try {
				Dictionary d = new Dictionary(Language.en); 
				List<String> lemmas = d.getLemmaList("loss");
				System.out.println("loss HAS_BASE> " + lemmas);
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	
	/**
	 * The first lemma of a German plural is its singular, and a singular lists itself first. An
	 * empty list would make get(0) throw, which JUnit reports as an error rather than an assertion
	 * failure.
	 */
	@Test
	public final void test_getLemmas_de() {
			try {
				Dictionary d = new Dictionary(Language.de); 
				System.out.println("mitarbeiters => " + d.getLemmaList("mitarbeiters"));
				assertTrue(d.getLemmaList("mitarbeiters").get(0).equals("mitarbeiter"));
				System.out.println("mitarbeiter => " + d.getLemmaList("mitarbeiter"));
				assertTrue(d.getLemmaList("mitarbeiter").get(0).equals("mitarbeiter"));
			
				
				System.out.println(d.getLemmaList("rote"));
				System.out.println(d.getLemmaList("abfluesse"));
				List<String> lemmas = d.getLemmaList("datenbest\u00e4nden");
				System.out.println(lemmas);
				
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
}

	/**
	 * Splits English terms into components after installing a separator pattern. The expected
	 * sizes show that runs of whitespace, hyphens or slashes, spaced or not, split just once. So
	 * "apple - pie- maker" gives 3 components and "price/quality" gives 2.
	 */
	@Test
	public final void test_Componentize_en() {
		try {
			Dictionary d = new Dictionary(Language.en);
			String groupingWordSeparatorRegexString = "[\\s-/]+";
	    	d.buildAndCompileGroupingWordSeparatorRegex(groupingWordSeparatorRegexString);
			assertTrue(d.componentize("price/quality", false).size() == 2);
			System.out.println(d.componentize(null, true));
			System.out.println(d.componentize("women's", false));
			assertTrue(d.componentize("apple pie maker", false).size() == 3);
			assertTrue(d.componentize("apple-pie maker", false).size() == 3);
			assertTrue(d.componentize("apple - pie- maker", false).size() == 3);
			// The possessive "'s" is removed from its word, so "women's rights" gives "women" and
			// "rights".
			assertTrue(d.componentize("women's rights", false).size() == 2);
			assertTrue(d.componentize("women's rights", false).get(0).equals("women"));		
			// With stripDiacritics true, "café" becomes "cafe". "of" and "the" are not returned,
			// which puts "cafe" at index 1.
			assertTrue(d.componentize("owner of the caf\u00e9", true).get(1).equals("cafe"));
			assertEquals(d.componentize("caf\u00e9's owner", false).toString(), "[caf\u00e9, owner]");
			// These asserts run only when ignorable words are dropped in any position except the
			// last. Under that rule "in" survives as the last word of "check-in" but is dropped
			// from "check-in receipts".
			if(d.m_ignorableComponentPosition == ComponentPosition.NOT_LAST) {
				assertEquals(d.componentize("check-in", false).toString(), "[check, in]");
				assertEquals(d.componentize("check-in receipts", false).toString(), "[check, receipts]");
			}
			System.out.println(d.componentize("mlg wheel assy #4", false));
			System.out.println(d.componentize("mlg wheel assy#4", false));
			
			
		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	
	/**
	 * French elided articles are split off and dropped. The typographic apostrophe (U+2019) is
	 * treated like the ASCII one, so "maladie d'alzheimer" gives "alzheimer" at index 1 with
	 * either apostrophe. "du" and "de l'" are also dropped.
	 */
	@Test
	public final void test_Componentize_fr() {
		try {
			Dictionary d = new Dictionary(Language.fr);
			System.out.println(d.componentize("maladie d\u2019alzheimer", false));
			assertTrue(d.componentize("propret\u00e9 du salon", false).size() == 2);
			assertTrue(d.componentize("maladie d'alzheimer", false).size() == 2);
			assertTrue(d.componentize("maladie d'alzheimer", false).get(1).equals("alzheimer"));
			assertTrue(d.componentize("maladie d\u2019alzheimer", false).size() == 2);
			assertTrue(d.componentize("maladie d\u2019alzheimer", false).get(1).equals("alzheimer"));
			assertTrue(d.componentize("ma\u00eetre d'h\u00f4tel", false).size() == 2);
			assertTrue(d.componentize("ma\u00eetre d'h\u00f4tel", false).get(1).equals("h\u00f4tel"));
			assertTrue(d.componentize("arm\u00e9e de l'air", false).size() == 2);
			assertTrue(d.componentize("arm\u00e9e de l'air", false).get(1).equals("air"));
			assertTrue(d.componentize("chef d'\u00e9tat", false).get(0).equals("chef"));
			assertTrue(d.componentize("chef d'\u00e9tat", false).get(1).equals("\u00e9tat"));
			
			// With stripDiacritics true, accents are removed from the remaining components:
			// "maître" becomes "maitre", "hôtel" becomes "hotel" and "armée" becomes "armee".
			assertTrue(d.componentize("ma\u00eetre d'h\u00f4tel", true).get(0).equals("maitre"));
			assertTrue(d.componentize("ma\u00eetre d'h\u00f4tel", true).get(1).equals("hotel"));
			assertTrue(d.componentize("arm\u00e9e de l'air", true).get(0).equals("armee"));
			// The full overload takes an explicit separator pattern, a null argument, the ANYWHERE
			// position and an empty ignorable set; its result is only printed.
			List<String> components = d.componentize("ma\u00eetre d'h\u00f4tel", d.getVariationRuleWordSeparatorRegex(),null, ComponentPosition.ANYWHERE, Collections.emptySet(), false);
			System.out.println(components);
		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	
	@Test
	public final void test_tokenizeWithSeparators_fr() {
		try {
			Dictionary d = new Dictionary(Language.fr);
			Pattern p;
            // Splits either at the zero-width point after "d'" or "l'", when the letter starts a
            // word and a word character follows, or on runs of whitespace or slashes. Because the
            // first branch uses lookarounds, the apostrophe stays with its article: "maître
            // d'hôtel" splits into "maître", "d'" and "hôtel".
            p = Pattern.compile("(((?<=\\b[dl]')(?=\\w))|([\\s/]+))");
			String[] comps0 = p.split("ma\u00eetre d'h\u00f4tel");
			System.out.println(Arrays.toString(comps0));
			
			
			List<String> components = d.componentize("ma\u00eetre d'h\u00f4tel", p,null, ComponentPosition.ANYWHERE, Collections.emptySet(), false);
			System.out.println(components);
			List<String> separators = d.getSeparators("ma\u00eetre d'h\u00f4tel \u00e0 Paris", p);
			System.out.println(separators);
			List<Dictionary.Token> tokens;
			boolean stripDiacritics = false;
			// Separators that match text become tokens too. A lone space gives 1 token, and
			// "d'hôtel" gives 2 because its split point is zero-width.
			tokens = d.tokenizeWithSeparators(" ", p, stripDiacritics); System.out.println(tokens);assertTrue(tokens.size() == 1);
			tokens = d.tokenizeWithSeparators("ma\u00eetre", p, stripDiacritics); System.out.println(tokens);assertTrue(tokens.size() == 1);
			tokens = d.tokenizeWithSeparators("d'h\u00f4tel", p, stripDiacritics); System.out.println(tokens);assertTrue(tokens.size() == 2);
			tokens = d.tokenizeWithSeparators("ma\u00eetre d'h\u00f4tel", p, stripDiacritics); System.out.println(tokens); 
			// "maître", " ", "d'" and "hôtel" make 4 tokens.
			assertTrue(tokens.size() == 4);
			tokens = d.tokenizeWithSeparators("ma\u00eetre d'h\u00f4tel \u00e0 Paris", p, stripDiacritics); 
					// Adding " à Paris" adds a space, "à", a space and "Paris", for 8 tokens in
					// total.
					assertTrue(tokens.size() == 8);
			System.out.println(tokens);
			// In "aujourd'hui" the "d" is preceded by a letter, so the word-boundary lookbehind
			// fails and the word stays whole. The pattern has no hyphen, so "ultra-précis" also
			// stays one token.
			tokens = d.tokenizeWithSeparators("aujourd'hui", p, stripDiacritics); System.out.println(tokens);assertTrue(tokens.size() == 1);
			tokens = d.tokenizeWithSeparators("ma\u00eetre", p, stripDiacritics); System.out.println(tokens);assertTrue(tokens.size() == 1);
			tokens = d.tokenizeWithSeparators("ultra-pr\u00e9cis", p, stripDiacritics); System.out.println(tokens);assertTrue(tokens.size() == 1);
		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	
	@Test
	public final void test_regex_fr() {
		try {
			Dictionary d = new Dictionary(Language.fr);
			// Unlike the lookaround version, this pattern consumes "d'" or "l'" as a separator and
			// also splits on hyphens. In "maître-d'hôtel" the "-" match and the "d'" match are
			// adjacent, so split puts an empty string between them.
			Pattern p = Pattern
					.compile("((?:\\b[dl]'))|([\\s-/]+)");
			String[] comps = p.split("ma\u00eetre-d'h\u00f4tel \u00e0 Paris");
			System.out.println(Arrays.toString(comps));
			
			System.out.println(d.tokenizeWithSeparators("ma\u00eetre d'h\u00f4tel \u00e0 Paris",p, false)); 
			System.out.println(d.tokenizeWithSeparators("aujourd'hui \u00e0 Paris",p, false)); 
			System.out.println(d.tokenizeWithSeparators("d'h\u00f4tel",p, false)); 
			System.out.println(d.tokenizeWithSeparators("h\u00f4tel",p, false)); 
			System.out.println(d.tokenizeWithSeparators(" ",p, false)); 
		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	
	/**
	 * German "ß" is kept when diacritics are not stripped and becomes "ss" when they are. The
	 * contraction "vom" is dropped, leaving the noun "erdöl" at index 1.
	 */
	@Test
	public final void test_Componentize_de() {
			try {
				Dictionary d = new Dictionary(Language.de);
				assertTrue(d.componentize("fu\u00dfball", false).get(0).equals("fu\u00dfball"));
				assertTrue(d.componentize("fu\u00dfball", true).get(0).equals("fussball"));
				assertTrue(d.componentize("abh\u00e4gngigkeit vom erd\u00f6l", false).get(0).equals("abh\u00e4gngigkeit"));
				assertTrue(d.componentize("abh\u00e4gngigkeit vom erd\u00f6l", false).get(1).equals("erd\u00f6l"));
		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	
	/**
	 * The Italian elided preposition "dell'" is removed, so "inde" becomes the second and last
	 * component.
	 */
	@Test
	public final void test_Componentize_it() {
			try {
				Dictionary d = new Dictionary(Language.it);
				assertTrue(d.componentize("historia dell'inde", false).size() == 2);
				assertTrue(d.componentize("historia dell'inde", false).get(1).equals("inde"));
		} catch (GrouperException e) {
			fail("Dictionary initialization exception");
		}
	}
	
	
	/**
	 * Adds ignorable-component patterns directly to the collection returned by
	 * getIgnorableComponents. A "*" stands for any run of letters. The expected sizes encode the
	 * matching: "items" matches "item*", and both "times" and "lunchtime" match "*time*".
	 */
	@Test
	public final void testGetIgnorableComponentsRegex() {
        try {
        	Dictionary d = new Dictionary(Language.en);
			boolean stripDiacritics = false;
			// add self-defined ignorability rules
	        d.getIgnorableComponents().add("a");
	        d.getIgnorableComponents().add("a.");
			d.getIgnorableComponents().add("of");
	        d.getIgnorableComponents().add("by");
	        d.getIgnorableComponents().add("item*");
	        d.getIgnorableComponents().add("*time*");
	        d.getIgnorableComponents().add("*-based");

	        	// From "salad bar items", "items" is dropped and 2 remain.
	        	assertTrue(d.componentize("salad bar items", stripDiacritics).size() == 2);				
				assertTrue(d.componentize("times of day", stripDiacritics).size() == 1);
				assertTrue(d.componentize("lunchtime menu", stripDiacritics).size() == 1);
				// "part-time staff" keeps 2 because the hyphen splits it and "time" is dropped.
				// "cloud-based services" keeps 3: after the hyphen split, no component still
				// contains "-based".
				assertTrue(d.componentize("part-time staff", stripDiacritics).size() == 2);		
				assertTrue(d.componentize("cloud-based services", stripDiacritics).size() == 3);		
				// Both the bare "a" and the abbreviated "a." patterns are dropped, leaving "john"
				// and "doe".
				assertTrue(d.componentize("john a doe", stripDiacritics).size() == 2);		
				assertTrue(d.componentize("john a. doe", stripDiacritics).size() == 2);		

		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	
	/**
	 * Dutch lemma lookup returns a set. Plurals map to singulars, including stem-vowel and
	 * irregular changes such as "bananen" to "banaan" and "wetenschapslieden" to "wetenschapsman".
	 * "groepen" and "groepjes" each must give exactly two lemmas.
	 */
	@Test
	public final void test_getLemmas_nl() {
			try {
				Dictionary d = new Dictionary(Language.nl);
				List<String> lemmaList = d.getLemmaList("reden");
				System.out.println(lemmaList);
				Set<String> lemmas;
				lemmas = d.getLemmas("groepen");System.out.println(lemmas);assertTrue(lemmas.size() == 2);
				lemmas = d.getLemmas("groepjes"); assertTrue(lemmas.size() == 2);
				lemmas = d.getLemmas("delen");assertTrue(lemmas.contains("deel"));
				lemmas = d.getLemmas("bioscoopzalen");assertTrue(lemmas.contains("bioscoopzaal"));
				lemmas = d.getLemmas("bananen");assertTrue(lemmas.contains("banaan"));
				lemmas = d.getLemmas("prinsdommen");assertTrue(lemmas.contains("prinsdom"));
				lemmas = d.getLemmas("arbeitspotentielen");assertTrue(lemmas.contains("arbeitspotentieel"));
				lemmas = d.getLemmas("zwamneuzen");assertTrue(lemmas.contains("zwamneus"));
				lemmas = d.getLemmas("wetenschapslieden");assertTrue(lemmas.contains("wetenschapsman"));
				lemmas = d.getLemmas("boeien");assertTrue(lemmas.contains("boei"));
				// Looking up the singular "boei" also returns the form "boeus".
				lemmas = d.getLemmas("boei");System.out.println(lemmas);assertTrue(lemmas.contains("boeus"));
				lemmas = d.getLemmas("telefoonen");assertTrue(lemmas.contains("telefoon"));
				lemmas = d.getLemmas("arbeitsmiddelingen");assertTrue(lemmas.contains("arbeitsmiddeling"));

				
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	/**
	 * Prints French lemma sets and single lemmas for participles, adjectives and a misspelling
	 * ("voiteure" next to "voiture"); no assertions.
	 */
	@Test
	public final void test_getLemmas_fr() {
			try {
				Dictionary d = new Dictionary(Language.fr);
				System.out.println(d.getLemma("crasseux"));
				
				System.out.println(d.getLemmas("diagnostiqu\u00e9"));
				Set<String> lemmas;
				lemmas = d.getLemmas("prises"); System.out.println(lemmas);
				lemmas = d.getLemmas("prise"); System.out.println(lemmas);
				lemmas = d.getLemmas("diagnostiqu\u00e9"); System.out.println(lemmas);
				lemmas = d.getLemmas("diagnostique"); System.out.println(lemmas);
				lemmas = d.getLemmas("diagnostiques");System.out.println(lemmas);
				lemmas = d.getLemmas("diagnostiqu\u00e9s");System.out.println(lemmas);
				
				lemmas = d.getLemmas("voiteure");System.out.println(lemmas);
				lemmas = d.getLemmas("voiture");System.out.println(lemmas);
				
				System.out.println(d.getLemmaList("neuves"));
				System.out.println(d.getLemmaList("neuve"));


		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	/**
	 * Prints getStem and getLemma side by side for real words and misspellings, so stem-based and
	 * lemma-based results can be compared.
	 */
	@Test
	public final void test_getStem_fr() {
			try {
				Dictionary d = new Dictionary(Language.fr);
				System.out.println("boutelle => " + d.getStem("boutelle"));
				System.out.println("getStem(voiteure) => " + d.getStem("voiteure"));
				System.out.println("getStem(voiture) => " + d.getStem("voiture"));
				System.out.println("getLemma(voiteure) => " + d.getLemma("voiteure"));
				System.out.println("getLemma(voiture) => " + d.getLemma("voiture"));
				
				System.out.println("getStem(xxh\u00f4tels) => " + d.getStem("xxh\u00f4tels"));
				System.out.println("getStem(xxh\u00f4tls) => " + d.getStem("xxh\u00f4tls"));
				System.out.println("getLemma(xxh\u00f4tels) => " + d.getLemma("xxh\u00f4tels"));
				System.out.println("getLemma(xxh\u00f4tls) => " + d.getLemma("xxh\u00f4tls"));
				
				System.out.println("getStem(paillotes) => " + d.getStem("paillotes"));
				System.out.println("getStem(paillette) => " + d.getStem("paillette"));
				System.out.println("getLemma(paillotes) => " + d.getLemma("paillotes"));
				System.out.println("getLemma(paillette) => " + d.getLemma("paillette"));


		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}

	/**
	 * Prints French roots for a noun, a plural adjective and a misspelled adjective.
	 */
	@Test
	public final void test_Roots_fr() {
			try {
				Dictionary d = new Dictionary(Language.fr); 
				String[] words = {"acc\u00e8s", "accessibles", "accesible"};
				for(String word : words) {
					List<String> roots = d.getRootList(word);
					System.out.println(word + "  HAS_ROOT  " + roots);
				}
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	
	/**
	 * The feminine forms "lunghe" and "lunga" must both include the masculine lemma "lungo".
	 */
	@Test
	public final void test_getLemmas_it() {
			try {
				Dictionary d = new Dictionary(Language.it);
				Set<String> lemmas = d.getLemmas("lunghe");
				assertTrue(lemmas.contains("lungo"));
				lemmas = d.getLemmas("lunga");
				System.out.println(d.getLemmas("lunga"));
				assertTrue(lemmas.contains("lungo"));
				System.out.println(d.getLemmas("attesa"));
				System.out.println(d.getLemmas("attese"));
				System.out.println(d.getLemma("attesa"));
				System.out.println(d.getLemma("attese"));
				
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	
	
	/**
	 * Builds one Dictionary per Language value except all, jp and en_fr, and prints each one's
	 * identity deinflection rules.
	 */
	@Test
	public final void test_getLemmaSuffixes() {
			try {
				for(Language lang : Language.values()) {
					if(lang != Language.all && lang != Language.jp && lang != Language.en_fr) {
						Dictionary d = new Dictionary(lang);
						System.out.println(lang + ": Identity deinflection rules");
						List<String> rules = d.getDeinflectionIdentityRules();
						// The sort is applied to the list from a second
						// getDeinflectionIdentityRules call. The printed rules come out sorted
						// only if both calls return the same list object.
						Collections.sort(d.getDeinflectionIdentityRules());
						for(String rule : rules) {
							System.out.println("\t" + rule);
						}
					}
				}
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	
	/**
	 * Prints the verb roots of English nouns, participles and non-verbs. Words that appear twice
	 * in the array are looked up and printed twice.
	 */
	@Test
	public final void test_getVerbRootList_en() {
			try {
				Dictionary d = new Dictionary(Language.en); 
				String[] words = {
						"analysis", "detection", "detecting", "detected",
						"execution", "analysis",
						"fornication", "detecting", "replacing",
						"heavy", "cleaned", "regulation"
				};
				for(String word : words) {
					List<String> roots = d.getVerbRootList(word);
					System.out.println(word + "  HAS_ROOT  " + roots);
				}
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	
	/**
	 * Prints whether each word is a verb under isVerbBNC. The list mixes function words,
	 * adjectives, nouns and verb forms.
	 */
	@Test
	public final void test_isVerb_en() {
			try {
				Dictionary d = new Dictionary(Language.en); 
				String[] words = {
						"no", "left", "young", "great", "yup",
						"replacing",  
						"detection",  "detecting",  "detected", "detect", "detects",
						"execution", "analysis",  "filters",
						"fornication", "detecting", "replacing",
						"heavy", "cleaned", "upon", "already", "high",
						"much",  
						"regulation"
				};
				for(String word : words) {
					if(d.isVerbBNC(word)) {
						System.out.println(word + "\t" + "BNC" + " VERB");
					} else {
						System.out.println(word + "\t" + "  .. not a verb");
					}
				}
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
	}
	
	
	/**
	 * Fills a caller-owned map from one compound term. The map goes from each verb to the set of
	 * noun and original-compound pairs it came from, and is then printed verb by verb.
	 */
	@Test
	public final void test_buildVerbsMapFromCompoundNouns_en() throws StorageException {
		try {
			Dictionary d = new Dictionary(Language.en);
			Map<String, Set<NounAndOriginalCompound>> verb2nouns = new HashMap<String,  Set<NounAndOriginalCompound>>();
			String leadTermForm = "survival analysis";
			boolean alsoIncludeSourceNoun = true;
			d.buildVerbsMapFromCompoundNouns(alsoIncludeSourceNoun, verb2nouns, leadTermForm);
			for(String verb : verb2nouns.keySet()) {
				System.out.println(verb);
				for(NounAndOriginalCompound comp : verb2nouns.get(verb)) {
					System.out.println("\t" + comp);
				}
			}
		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
		
	}
	
	/**
	 * Reads the lead terms that pass the occurrence threshold from an extraction repository and
	 * collects verbs from all of them into one shared map. It then has the lead-term index reader
	 * write candidate verb-noun pairs to a file.
	 */
	@Test
	public final void test_getVerbalEquivalents_en() throws StorageException {
		try {
			String outputFile = "C:/tmp/verbalEquivalents.txt";
			String repository = "C:\\Users\\testuser\\testuser_view\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_CarTroubleShooting_BasicResources";
			Dictionary d = new Dictionary(Language.en);
			boolean alsoIncludeSourceNoun = true;

			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
			// The reader must be opened after its storage path is set and before any term or index
			// access.
			extractionReader.open();
			int minNbDoc = -1;
			int minNbOcc = 20;
			Iterator<TermInfo> itTermInfo = extractionReader.getLeadTermInfos(minNbOcc, minNbDoc);
			long start = System.currentTimeMillis();
			int nbTerms = 0;
			Map<String, Set<NounAndOriginalCompound>> verb2nouns = new HashMap<String,  Set<NounAndOriginalCompound>>();
			while (itTermInfo.hasNext()) {
				TermInfo termInfo = itTermInfo.next();
				nbTerms++;
				String leadTermForm = termInfo.getForm();
				// Every term adds to the same verb2nouns map, so the map holds entries from all
				// lead terms before the index reader uses it.
				d.buildVerbsMapFromCompoundNouns(alsoIncludeSourceNoun, verb2nouns, leadTermForm);
			}
			System.out.println("Built verb => noun set");
			ExtractionIndexReaderLucene leadTermIndexReader = extractionReader.getLeadTermReader();
			leadTermIndexReader.getCandidateVerbNounPairs(verb2nouns, outputFile);

			// The reader is closed only on the normal path; an exception skips this call.
			extractionReader.close();

		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * English function words: prepositions, intensifying and time adverbs, conjunctions and
	 * quantifiers, auxiliaries and modals, pronouns, determiners and wh-words. The verb-noun pair
	 * test passes them to the index reader.
	 */
	static String[] stopWords = new String[]{
		"in", "inside", "out", "from", "through", "up", "down", "off", "of", "over", "under", "with", "without","near", "to",
		"actually", "really", "totally", "extremely", "very", "always", "highly",
		"during", "then", "now", "recently", "whilst",
		"and", "or", "but", "either", "any", "only", "all", "some", "most", "many", "few", "no",
		"can", "could", "may", "might", "would", "should", "is", "am", "are", "was", "were", "will", "be", "been", "do",
		"did", "done", "does",
		"get", "getting", "gets", "got", "had", "has", "have", "put", "seem", "seems",
		"he", "we", "she", "it", "its", "they", "you", "my", "her", "your", "his", "our", "their", "if",
		"just", "the", "an", "a", "that", "there",  "this", "these", "those", 
		"what", "who", "where", "when", "which", "why"
	};
	
	/**
	 * Built once when the class loads, so the verb-noun test can check membership quickly instead
	 * of scanning the array.
	 */
	static Set<String> stopWordSet = new HashSet<String>(Arrays.asList(stopWords));
	
	/**
	 * Takes the BNC verb map, removes forms of be and have plus a few words that are also common
	 * nouns or adjectives, and asks the index reader for candidate verb-noun pairs. The reader
	 * looks at up to five words of left context and uses the static stop-word set.
	 */
	@Test
	public final void test_getVerbNounPairs_en() throws StorageException {
		try {
			String repository = null;
			repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_CarTroubleShooting_BasicResources";
			Dictionary d = new Dictionary(Language.en);
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
			extractionReader.open();
			ExtractionIndexReaderLucene leadTermIndexReader = extractionReader.getLeadTermReader();
			Map<String, String> verbs = d.getBNCVerbSet();
			String[] excludedVerbForms = {"am", "are", "be", "had", "has", "have", "having", "is", 
					"back", "line", "long", "total"};
			for(String excludedVerbForm : excludedVerbForms) {
				// The removals act on whatever map getBNCVerbSet returns.
				verbs.remove(excludedVerbForm);
			}
			int maxLeftContextWords = 5;
			leadTermIndexReader.getCandidateVerbNounPairs(maxLeftContextWords, verbs, stopWordSet);

			extractionReader.close();

		} catch (GrouperException e) {
			fail("Dictionary initialization exception: " + e);
		}
		
	}
}
