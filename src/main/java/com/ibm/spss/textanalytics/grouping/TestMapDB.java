/*
 * Fills a temporary disk-backed MapDB tree set with pairs of a fuzzy key and a Component built
 * from random ten-character strings. main runs five million insertion attempts and prints progress
 * along the way.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.io.File;
import java.io.IOException;
import java.util.NavigableSet;
import java.util.Random;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;

public class TestMapDB {
	/**
	 * Acts as a multimap, since one fuzzy key can pair with many components.
	 */
	private NavigableSet<Fun.Tuple2<String, Component>> fuzzyKey2ComponentsBD;

	/**
	 * Draws each character uniformly from the fixed alphabet with a fresh Random. A size of 0
	 * yields an empty string.
	 */
	public static String randomString( int size ) {
		String chars = "0123456789abcdefghijklmnopqrstuvwxyz !@#$%^&*()_+=-{}[]:\",./<>?|\\";
        StringBuilder b=new StringBuilder(size);
        Random r = new Random();

        for( int i = 0; i < size; i++ ) {
            b.append( chars.charAt( r.nextInt(chars.length()) ) );
        }

        return b.toString();
    }
	
	void buildFuzzyKeyMap_BD(int maxSize) {
		File fuzzyMapDBFile = null;
		try {
			fuzzyMapDBFile = File.createTempFile("fuzzyMapDB", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Files are deleted after close, and closeOnJvmShutdown closes the store at exit, so no
		// data outlives the run.
		DB fuzzyMapDB = DBMaker.newFileDB(fuzzyMapDBFile)
				.closeOnJvmShutdown()
				.transactionDisable()
				.deleteFilesAfterClose()
				.cacheDisable()
				.make(); 
	
		fuzzyKey2ComponentsBD = fuzzyMapDB.createTreeSet("fuzzyMultiMap")
				.serializer(BTreeKeySerializer.TUPLE2)
				.make();
		for (int i = 0; i < maxSize; i++) {
			String word = randomString(10);
			String fuzzyKey = MorphoUtils.makeFuzzyKey(word);
			// Strings that get no fuzzy key are skipped, so fewer than maxSize pairs may be
			// stored.
			if (fuzzyKey != null) {
				Component comp = new Component(word);
				fuzzyKey2ComponentsBD.add(Fun.t2(fuzzyKey, comp));
				// Prints only when an index divisible by 100000 is inserted, such as 0 or 100000.
				if (i%100000== 0) System.out.println(i);
			}
		}
	}

	public static void main(String[] args) {
		TestMapDB testMapDB = new TestMapDB();
		testMapDB.buildFuzzyKeyMap_BD(5000000);
	}
}
