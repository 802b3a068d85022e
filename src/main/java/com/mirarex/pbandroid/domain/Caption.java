/*
 * Serializable caption settings where only the text can be changed through this class; every other
 * value is read back through its getter and keeps its default here.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;

/**
 * A text box on a page, placed in millimetres like the picture holders. docAlign: 0 left, 2 right,
 * any other value centred. The placeholder shows while the text is empty.
 */
public class Caption implements Serializable {

	private String text = "";
	private String placeHolder = "";
	private float x = 0;
	private float y = 0;
	private float width = 0;
	private float height = 0;
	/**
	 * Each caption gets its own Font and Color, and the getters hand out these same instances
	 * rather than copies.
	 */
	private Font font = new Font();
	private Color color = new Color();
	/**
	 * The default of 1 falls into the centred case described above.
	 */
	private int docAlign = 1;
	private int maxLength = 0;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public Font getFont() {
		return font;
	}

	public Color getColor() {
		return color;
	}

	public int getDocAlign() {
		return docAlign;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
