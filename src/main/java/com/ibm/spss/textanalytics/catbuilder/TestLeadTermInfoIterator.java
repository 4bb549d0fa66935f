/*
 * Opens a Lucene-backed extraction store at a fixed relative path and walks its lead terms,
 * printing each one that passes. It stops at the first term whose form was already seen or whose
 * term frequency is above 1. The count printed at the end includes the term that caused a stop,
 * because nbTerms is incremented before either check runs.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TestLeadTermInfoIterator {
	
	public static void main(String [] args) throws IOException, StorageException{
		ExtractionReader im = new ExtractionReaderLucene();
		String MUSIC_SURVEY_XTR_DIR = "./test_data/extractions/food4students";
		((ExtractionReaderLucene)im).setStoragePath(MUSIC_SURVEY_XTR_DIR);
		im.open();
		int nbTerms=0;
		Iterator<TermInfo> leadTermIterator = im.getLeadTermInfos();
	
		//test if any terms are repeated - there shouldn't be
		Set<String> leadTermForms = new HashSet<String>();
    	while(leadTermIterator.hasNext()){
        	nbTerms++;
    		TermInfo leadTermInfo = leadTermIterator.next();
    		String leadTermForm = leadTermInfo.getForm();
    		// Set.add returns false when the form is already in the set, which is how a repeated
    		// form is detected.
    		if(!leadTermForms.add(leadTermForm)){
    			System.err.println(leadTermForm+ " is duplicate!!");
    			break;
    		}
    		if(leadTermInfo.getTermFreq() >1){
    			System.out.println(leadTermForm + "has termFreq " + leadTermInfo.getTermFreq());
    			break;
    		}
    		System.out.println(leadTermInfo);
    	}
    	
    	System.out.println(nbTerms);
    	im.close();	
		
	}
	

}
