package com.ibm.spss.textanalytics.grouping;

import java.io.Serializable;

/**
 * A word kept as a component in a disk-backed set: ordered and equal by its word, and serializable
 * so that MapDB can store it.
 */
public class Component implements Comparable<Component>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String word;

	public Component(String word) {
		this.word = word;
	}

	public int compareTo(Component other) {
		return word.compareTo(other.word);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Component && word.equals(((Component) obj).word);
	}

	@Override
	public int hashCode() {
		return word.hashCode();
	}

	@Override
	public String toString() {
		return word;
	}
}
