package com.ibm.spss.textanalytics;

/**
 * An object written to and read from JSON.
 */
public interface JSONable {

	/**
	 * @return the JSON text of this object
	 */
	String toJSON();

	/**
	 * Fills this object from a parsed JSON value and returns it.
	 */
	JSONable fromJSON(Object json);
}
