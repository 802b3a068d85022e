/*
 * Serializable frame geometry whose position and size can be changed; adaptToImageRatio has no
 * setter, and a new holder starts with it false.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;

/**
 * The frame of a picture on its page, in millimetres from the page's top left corner. With
 * adaptToImageRatio the frame shrinks to the photo's shape, otherwise the photo is cropped to it.
 */
public class PictureHolder implements Serializable {

	/**
	 * All four values start at 0, and the setters take any float, negatives included, without
	 * checks.
	 */
	private float x = 0;
	private float y = 0;
	private float width = 0;
	private float height = 0;
	private boolean adaptToImageRatio = false;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public boolean isAdaptToImageRatio() {
		return adaptToImageRatio;
	}
}
