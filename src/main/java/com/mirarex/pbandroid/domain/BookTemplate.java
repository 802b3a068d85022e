package com.mirarex.pbandroid.domain;

import java.util.Vector;

/**
 * Same pages and spine shape as Book, but not Serializable, so it cannot go wherever a Book is
 * serialized.
 */
public class BookTemplate {
	private Vector<Page> pages = new Vector<Page>();
	private Page spine = null;
	
	/**
	 * @param pages Pages to set
	 */
	public void setPages(Vector<Page> pages){
		this.pages = pages;
	}
	/**
	 * @return Pages
	 */
	public Vector<Page> getPages(){
		return this.pages;
	}
	/**
	 * @return spine
	 */
	public Page getSpine(){
		return spine;
	}
	/**
	 * @param spine spine to set
	 */
	public void setSpine(Page spine){
		this.spine = spine;
	}
}
