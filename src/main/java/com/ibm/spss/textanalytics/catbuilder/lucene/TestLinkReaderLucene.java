/*
 * Writes a small set of HAS_SPE links into a cycles index under a fixed extraction directory and
 * closes the writer. It then reopens the same index with a reader and prints each result of
 * findCycles and findCycleLocal. The data holds a three-term loop through fruit, apple and crab
 * apple, a two-term loop between kiwi and kiwi fruit, and two links from a term to itself.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;

import java.util.Iterator;
import java.util.List;

public class TestLinkReaderLucene {


	public static void main(String[] args) throws StorageException {
		final String EXTRACTION_DIR =  "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\food4students" ;
		
		LinkWriterLucene lw =  new LinkWriterLucene(EXTRACTION_DIR, "cycles") ;
		// Because open recreates the index, each run starts with only the eight links below.
		lw.open();
		
		// The four-argument write stores link count -1 and empty source and target types alongside
		// the value -1.
		lw.write("crab apple", LinkType.HAS_SPE, -1, "fruit");
		lw.write("fruit"     , LinkType.HAS_SPE, -1, "orange");
		lw.write("apple"     , LinkType.HAS_SPE, -1, "crab apple");
		lw.write("fruit"     , LinkType.HAS_SPE, -1, "apple");
		lw.write("kiwi"     , LinkType.HAS_SPE, -1, "kiwi fruit");
		lw.write("kiwi fruit"     , LinkType.HAS_SPE, -1, "kiwi");
		lw.write("xxx"     , LinkType.HAS_SPE, -1, "xxx");
		lw.write("yyy"     , LinkType.HAS_SPE, -1, "yyy");
		lw.close() ;
		
		LinkReaderLucene lr = new LinkReaderLucene(EXTRACTION_DIR, "cycles") ;
		lr.open() ;
		// find cycles in the dummy data above
		for (List<String> cycle : lr.findCycles(LinkType.HAS_SPE)){
			System.out.println("CYCLE: " + cycle) ;
		}
		// Find reflexive links
		Iterator<LinkInfo> reflexives = lr.findCycleLocal(LinkType.HAS_SPE) ;
		while (reflexives.hasNext()) {
		LinkInfo reflexive = reflexives.next() ;
		System.out.println("Illegal reflexive:" + reflexive) ;
		}
		lr.close() ;
		
	}

}
