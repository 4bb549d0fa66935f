/*
 * Tests WordNormalizer_SQ, built over an English Dictionary. One test sorts single-item lists with
 * the BY_DECREASING_LENGTH comparator and checks which two items come first. The other reads a
 * large word list into WordNormalizerRecord_MR records, marks some of them as terms, and times
 * loadWordsAndTerms over them.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WordNormalizer_SQTest {


	@Before
	public void setUp() throws Exception {
	}

	@Test
	public final void test_SORT() throws GrouperException {
		Dictionary d = new Dictionary(Language.en);
		WordNormalizer_SQ wnsq = new WordNormalizer_SQ(d);
		List<List<String>> list = new ArrayList<List<String>>();
		list.add(Arrays.asList("kompetenten_R"));
		list.add(Arrays.asList("kompetent_R"));
		list.add(Arrays.asList("kompetentes_R"));
		list.add(Arrays.asList("kompetente_R"));
		list.add(Arrays.asList("kompetenter_R"));
		// The assertions expect the shortest entries first: kompetent_R (11 characters), then
		// kompetente_R (12). The order of the three 13-character forms is not checked.
		Collections.sort(list, wnsq.BY_DECREASING_LENGTH);
		System.out.println(list);
		Assert.assertTrue(list.get(0).toString().equals("[kompetent_R]"));
		Assert.assertTrue(list.get(1).toString().equals("[kompetente_R]"));		
	}

	@Test
	public final void test_JOIN_Load() throws GrouperException, IOException {
		// Prepare
		String dataFile = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\Wordlists\\500K_en_terms.txt";
		Dictionary d = new Dictionary(Language.en);		
		WordNormalizer_SQ wnsq = new WordNormalizer_SQ(d);
		
		int nbMultiTerms = 0;
		int nbWords = 0;
		int nbWordTerms = 0;
		int lineNum = 0;
		
		List<WordNormalizerRecord_MR> recs = new ArrayList<WordNormalizerRecord_MR>();
				
        String line;
        // The reader is opened outside the try block, so a missing file throws
        // FileNotFoundException straight out of the test; the finally block closes the reader only
        // once it exists.
        BufferedReader br =  new BufferedReader(new FileReader(dataFile)); 
        try {
            line = br.readLine();
            while (line != null) {
                
            	WordNormalizerRecord_MR rec = new WordNormalizerRecord_MR();
            	rec.setSourceWord(line);

            	// Lines that contain a space are multi-word terms. Single words count as plain
            	// words, and only some of them are also marked as terms.
            	if (line.contains(" ")) {
            		rec.setIsTerm(true);
            		nbMultiTerms++;
            	} else {
            		nbWords++;
            		// The counter advances only on single-word lines and is tested before it
            		// increments. Old values 5, 15, 25 and so on match, so the 6th, 16th and 26th
            		// single words become terms, one in every ten.
            		if (lineNum++%10 == 5) {
            			rec.setIsTerm(true);
            			nbWordTerms++;
            		}
            	}
               	recs.add(rec);        
                line = br.readLine();
            }
        } catch (IOException e) {
			// A read error is only printed, so the test goes on to load whatever records were read
			// before the error.
			e.printStackTrace();
		} finally {
            br.close();
        }
 
    	// Act
		System.out.println("Loaded terms");
		System.out.println(nbMultiTerms + " multi-terms");
		System.out.println(nbWordTerms + " solid terms");
		System.out.println(nbWords + " words (components or solid terms");
		// The timing covers only loadWordsAndTerms, not reading the file or building the records.
		long start = System.currentTimeMillis();
		
		wnsq.loadWordsAndTerms(recs.iterator());
		
		System.out.println(System.currentTimeMillis()-start + " msecs");
		
	}
	
}
