/*
 * Serializable record of one picture placed on a page, pairing an ImageInfo with its PictureHolder
 * and keeping a layer index and clipart and lock flags.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;

public class PagePicture implements Serializable {

	private ImageInfo image 					= null;
	private PictureHolder pictureHolder 		= null;
	/**
	 * Boxed Integer starting at 0; setLayer can store null, and unboxing getLayer() to int would
	 * then throw NullPointerException.
	 */
	private Integer layerIndex					= 0;
	private boolean isClipart					= false;
	private String mask							= "";
	private String border						= "";
	private boolean isLocked					= false;
	private boolean isImageLocked				= false;


	public ImageInfo getImage(){
		return image;
	}

	public void setImage(ImageInfo image){
		this.image = image;
	}
	public PictureHolder getHolder(){
		return pictureHolder;
	}

	public void setHolder(PictureHolder holder){
		this.pictureHolder = holder;
	}

	public boolean isLocked(){
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public Integer getLayer() {
		return layerIndex;
	}

	public void setLayer(Integer layer) {
		this.layerIndex = layer;
	}

	public boolean isClipart() {
		return isClipart;
	}

	public void setClipart(boolean isClipart) {
		this.isClipart = isClipart;
	}
}
