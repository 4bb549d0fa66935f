/*
 * Tests the inner helper classes of WordNormalizerHelper, each built from an English or Portuguese
 * Dictionary and default WordNormalizerParams. SpellCorrectorHelper.makeFuzzyKey must give one key
 * for a word and its common misspellings. CompoundAnalyserSplitHelper.getNumberStartingAt must
 * return where a run of digits ends.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WordNormalizerHelperTest {


	@Before
	public void setUp() throws Exception {
	}

	
	@Test
	public final void testMakeFuzzyKey_en() throws GrouperException {
		// build a default dictionary
		Dictionary dictionary = new Dictionary(Language.en);					
		WordNormalizerParams params = new WordNormalizerParams();
        WordNormalizerHelper helper = new  WordNormalizerHelper(dictionary, params);
        // SpellCorrectorHelper is a non-static inner class, so it must be created through an
        // existing WordNormalizerHelper instance with helper.new.
        WordNormalizerHelper.SpellCorrectorHelper spellCorrectorHelper = helper.new SpellCorrectorHelper();
        
		// Doubled and single c and m spellings of accommodation must all collapse to the same
		// fuzzy key.
		Assert.assertTrue(spellCorrectorHelper.makeFuzzyKey("accommodation").equals(spellCorrectorHelper.makeFuzzyKey("acommodation")));
		Assert.assertTrue(spellCorrectorHelper.makeFuzzyKey("accommodation").equals(spellCorrectorHelper.makeFuzzyKey("accomodation")));
		Assert.assertTrue(spellCorrectorHelper.makeFuzzyKey("accommodation").equals(spellCorrectorHelper.makeFuzzyKey("acomodation")));
	}

	
	@Test
	public final void testMakeFuzzyKey_pt() throws GrouperException {
		Dictionary dictionary = new Dictionary(Language.pt);					
		WordNormalizerParams params = new WordNormalizerParams();
        WordNormalizerHelper helper = new  WordNormalizerHelper(dictionary, params);
        WordNormalizerHelper.SpellCorrectorHelper spellCorrectorHelper = helper.new SpellCorrectorHelper();
        
        // A spelling with one extra vowel inserted must map to the same key as the correct word.
        Assert.assertTrue(spellCorrectorHelper.makeFuzzyKey("profesional").equals(spellCorrectorHelper.makeFuzzyKey("profesioinal")));

	}
	

	@Test
	public final void test_getNumberStartingAt() throws GrouperException {
		Dictionary dictionary = new Dictionary(Language.pt); 					
		WordNormalizerParams params = new WordNormalizerParams();
        WordNormalizerHelper helper = new  WordNormalizerHelper(dictionary, params);
        WordNormalizerHelper.CompoundAnalyserSplitHelper sh = helper.new CompoundAnalyserSplitHelper();
        
        
        // The result is the index just past the digit run that starts at the given position, or
        // that position itself when no digit is there. For example, 35yrsold from 0 gives 2,
        // haiwai50 from 6 gives 8, and yrsold from 2 gives 2.
        Assert.assertTrue(sh.getNumberStartingAt("yrsold", 0) == 0);
        Assert.assertTrue(sh.getNumberStartingAt("yrsold", 2) == 2);
        Assert.assertTrue(sh.getNumberStartingAt("3yrsold", 0) == 1);
        Assert.assertTrue(sh.getNumberStartingAt("35yrsold", 0) == 2);
        Assert.assertTrue(sh.getNumberStartingAt("haiwai50", 6) == 8);
        Assert.assertTrue(sh.getNumberStartingAt("hai3wai", 3) == 4);
        
	}

	
}
