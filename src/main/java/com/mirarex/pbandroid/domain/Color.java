/*
 * Serializable RGB triple with no setters, so a new Color is black, with all three parts at 0.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;

/**
 * A caption colour, each part 0 to 255.
 */
public class Color implements Serializable {

	private int red = 0;
	private int green = 0;
	private int blue = 0;

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}
}
