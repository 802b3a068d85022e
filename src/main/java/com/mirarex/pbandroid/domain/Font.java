/*
 * Serializable caption font settings with no setters, so a new Font is sans-serif with size 0 and
 * style 0.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;

/**
 * A caption font: the family name (a system name such as "sans-serif", or an asset path starting
 * with "fonts/"), its size and its Typeface style.
 */
public class Font implements Serializable {

	private String name = "sans-serif";
	private float size = 0;
	private int style = 0;

	public String getName() {
		return name;
	}

	public float getSize() {
		return size;
	}

	public int getStyle() {
		return style;
	}
}
