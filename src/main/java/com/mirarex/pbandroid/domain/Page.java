/*
 * Describes one page of a book: its type, number, size, background and the pictures and captions
 * placed on it. Covers and spine are told apart by reserved numbers (0 front, 1000 back, 1005
 * spine), while isCover() instead checks the type code, so a page can count as a cover by one test
 * and not the other if type and number disagree. setComponentType derives its value from number
 * and so only gives the right result after setNumber.
 */
package com.mirarex.pbandroid.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Page implements Serializable {
	
	public static final int FRONT_COVER_NUMBER 				= 0;		// front cover page number
	public static final int BACK_COVER_NUMBER 				= 1000;		// back cover page number
	public static final int SPINE_NUMBER 					= 1005;		// spine page number
	
	// page types
	public static final int REGULAR							= 1;
	public static final int PORTRAIT_FRONT_COVER			= 2;		// front cover type: Portrait
	public static final int LANDSCAPE_FRONT_COVER 			= 3;		// front cover type: Landscape
	public static final int SQUARE_FRONT_COVER 				= 4;		// front cover type: Square
	public static final int UNDEFINED_FRONT_COVER 			= 5;		// front cover type: Unknown
	public static final int BACK_COVER						= 6;		// back cover type
	
	
	private int type						= REGULAR;
	/**
	 * Pages start numbered as the front cover; number is 0 until setNumber is called.
	 */
	private int number						= FRONT_COVER_NUMBER;
	private String background				= "";
	private int backgroundRemovable			= 0;
	private boolean isHollow				= false;
	private boolean isJigsaw				= false;
	private float height					= 0;
	/**
	 * Stays REGULAR (1) until setComponentType() runs, since it is not updated when number
	 * changes.
	 */
	private int componentType  				= REGULAR;
	public boolean editingAllowed 			= true;
	public boolean layoutLocked 			= false;
	private float width						= 0;
	private List<PagePicture> pictures      = new ArrayList<PagePicture>();
	private List<Caption> captions			= new ArrayList<Caption>();
	
	public int getComponentType(){
		return componentType;
	}
	/**
	 * Takes no argument: numbers 1 to 999 give 2, while 0, 1000 and 1005 give 1. For example
	 * number 12 gives 2, and the spine number 1005 gives 1 because it is not below 1000.
	 */
	public void setComponentType(){
		this.componentType = ( number > 0 && number < BACK_COVER_NUMBER ) ? 2 : 1;	// Inner pages get component type 2, covers and spine get 1
	}
	public float getHeight(){
		return height;
	}
	public void setHeight(float height){
		this.height = height;
	}
	public float getWidth(){
		return width;
	}
	public void setWidth(float width){
		this.width = width;
	}
	public int getType(){
		return type;
	}
	public void setType(int type){
		this.type = type;
	}
	public int getNumber()	{
		return number;
	}
	public void setNumber( int number)	{
		this.number = number;
	}
	public String getBackground(){
		return background;
	}
	public void setBackground(String background)	{
		this.background = background;
	}
	public List<PagePicture> getPictures(){
		return pictures;
	}
	public void setPictures(List<PagePicture> pictures){
		this.pictures = pictures;
	}
	public List<Caption> getCaptions(){
		return captions;
	}
	public void setCaptions(List<Caption> captions){
		this.captions = captions;
	}
	public boolean isHollow(){
		return isHollow;
	}
	public void setHollow(boolean isHollow){
		this.isHollow = isHollow;
	}
	public boolean isJigsaw(){
		return isJigsaw;
	}
	public void setJigsaw(boolean isJigsaw){
		this.isJigsaw = isJigsaw;
	}
	/**
	 * Checks the type code only, so a spine, or any page whose type is REGULAR, is not a cover
	 * here.
	 */
	public boolean isCover() {
		return (this.type == PORTRAIT_FRONT_COVER
				|| this.type == LANDSCAPE_FRONT_COVER
				|| this.type == SQUARE_FRONT_COVER
				|| this.type == UNDEFINED_FRONT_COVER
				|| this.type == BACK_COVER);
	}
	/**
	 * Unlike isCover(), decides by page number; the spine number 1005 is not a cover.
	 */
	public static boolean isCover(int pageNumber) {
		return pageNumber == FRONT_COVER_NUMBER || pageNumber == BACK_COVER_NUMBER;
	}
	public static boolean isFrontCover(int pageNumber) {
		return pageNumber == FRONT_COVER_NUMBER;
	}	
	public boolean isBackCover() {
		return this.number == BACK_COVER_NUMBER;
	}
	
	public boolean isSpine() {
		return this.number == SPINE_NUMBER;
	}
	
	
	
	
}
