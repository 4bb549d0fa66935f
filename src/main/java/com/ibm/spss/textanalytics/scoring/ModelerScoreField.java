package com.ibm.spss.textanalytics.scoring;

/**
 * One output field (column) for SPSS Modeler: name, storage, measurement type and, for a flag,
 * its true and false values.
 */
public class ModelerScoreField {

	/** Storage of the field values. */
	public enum Storage {
		STRING, INT
	}

	/** Measurement type of a field holding a true or false value; "" means no type. */
	public static final String Type_FLAG = "flag";

	private String name;
	private Storage storage;
	private String type;
	private String trueValue;
	private String falseValue;

	public ModelerScoreField(String name, Storage storage, String type) {
		this.name = name;
		this.storage = storage;
		this.type = type;
	}

	/** @return the field name. */
	public String getName() {
		return name;
	}

	/** Sets the value of a flag field when true. */
	public void setTrueValue(String trueValue) {
		this.trueValue = trueValue;
	}

	/** Sets the value of a flag field when false. */
	public void setFalseValue(String falseValue) {
		this.falseValue = falseValue;
	}
}
