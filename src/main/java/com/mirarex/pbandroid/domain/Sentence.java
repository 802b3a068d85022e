/*
 * Immutable pair of an index and a text, of which only the text has a getter.
 */
package com.mirarex.pbandroid.domain;

/**
 * One intro sentence shown by VerticalScrollTextView.
 */
public class Sentence {

	private int index;
	private String name;

	public Sentence(int index, String name) {
		this.index = index;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
