/*
 * Serializable record of a placed photo; the path can be read back, while the position and size
 * are write-only in this class.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;

/**
 * A photo in its holder: the file path (an asset path under product-pid-&lt;pid&gt;/ for clipart),
 * and its place and size inside the holder in millimetres.
 */
public class ImageInfo implements Serializable {

	/**
	 * Starts empty, so a new ImageInfo names no file.
	 */
	private String path = "";
	private float x = 0;
	private float y = 0;
	private float width = 0;
	private float height = 0;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
