package com.ibm.spss.textanalytics.catbuilder;

import java.rmi.server.UID;

/**
 * Makes the ids of the categories in a category store.
 */
public class CategoryStoreUIDGenerator {

	/**
	 * @return a new id, unique on this host, such as "5dc9caa3:158d50cdcec:-7fab"
	 */
	public static String makeUID() {
		return new UID().toString();
	}
}
